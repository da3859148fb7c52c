#!/usr/bin/env node
/*
 * Reemplazo del servidor del equipo de reparto (no es parte de la app): atiende lo que postea
 * RepartoGpsService. POST /api/yo/posiciones con "Authorization: Bearer <token>" y
 * {"puntos":[{lat, lng, precision?, ts, bat?, carga}]}: 401 con otro token, 400 si el cuerpo no
 * tiene esa forma, y si no 200; guarda los puntos e imprime cada uno aceptado en una línea JSON.
 *
 * Uso: node stubs/servidor/servidor.js PUERTO TOKEN    (PUERTO 0: uno libre, que imprime al arrancar)
 */
'use strict';
const http = require('http');

const [puerto, token] = process.argv.slice(2);
if (puerto === undefined || !token) {
  console.error('uso: node servidor.js PUERTO TOKEN');
  process.exit(2);
}

const puntos = [];
const numero = (v) => typeof v === 'number' && Number.isFinite(v);
const opcional = (v) => v === undefined || numero(v);
const esPunto = (p) => p !== null && typeof p === 'object'
  && numero(p.lat) && numero(p.lng) && numero(p.ts) && numero(p.carga)
  && opcional(p.precision) && opcional(p.bat);

const servidor = http.createServer((pedido, respuesta) => {
  if (pedido.method !== 'POST' || pedido.url !== '/api/yo/posiciones') {
    respuesta.writeHead(404).end();
    return;
  }
  if (pedido.headers.authorization !== 'Bearer ' + token) {
    respuesta.writeHead(401).end();
    return;
  }
  let cuerpo = '';
  pedido.setEncoding('utf8');
  pedido.on('data', (parte) => { cuerpo += parte; });
  pedido.on('end', () => {
    let lote = null;
    try { lote = JSON.parse(cuerpo).puntos; } catch (e) { /* cuerpo que no es JSON */ }
    if (!Array.isArray(lote) || !lote.every(esPunto)) {
      respuesta.writeHead(400).end();
      return;
    }
    for (const p of lote) {
      puntos.push(p);
      console.log(JSON.stringify(p));
    }
    respuesta.writeHead(200, { 'Content-Type': 'application/json' })
      .end(JSON.stringify({ recibidos: lote.length, total: puntos.length }));
  });
});

servidor.listen(Number(puerto), '127.0.0.1', () => {
  console.log('escuchando en el puerto ' + servidor.address().port);
});
