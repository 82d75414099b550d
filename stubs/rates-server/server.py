#!/usr/bin/env python3
"""Local stand-in for the five rate sources the app reads (ve.dolarapi.com, criptoya.com,
pydolarve.org, www.usdt.com.ve and the www.bcv.org.ve page). Every answer is computed from the
data file (rates and value date), which is read again on each request, so editing it shows in the
app at its next refresh.

    python3 stubs/rates-server/server.py [--port 18765] [--data stubs/rates-server/rates.json]

Point the app at it with the system properties tasaya.url.dolarapi, tasaya.url.criptoya,
tasaya.url.pydolar, tasaya.url.usdt and tasaya.url.bcv = http://127.0.0.1:<port>/ (the pom sets
them for the tests).
"""
import argparse
import datetime
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

DAYS = ["Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"]
MONTHS = ["Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto",
          "Septiembre", "Octubre", "Noviembre", "Diciembre"]


def ves(number):
    """Venezuelan format as the BCV page writes it: 1.234,56780000"""
    return f"{number:,.8f}".replace(",", "_").replace(".", ",").replace("_", ".")


def dolarapi_entry(fuente, nombre, moneda, compra, venta, value_date):
    return {"fuente": fuente, "nombre": nombre, "moneda": moneda, "compra": compra, "venta": venta,
            "promedio": round((compra + venta) / 2, 4), "fechaActualizacion": f"{value_date}T00:00:00.000-04:00"}


def bcv_page(d, date):
    fecha = f"{DAYS[date.weekday()]}, {date.day:02d} {MONTHS[date.month - 1]}  {date.year}"
    row = lambda key, code, rate: (
        f'<div id="{key}" class="col-sm-12 col-xs-12"><div class="field-content"><div class="row recuadrotsmc">'
        f'<div class="col-sm-6 col-xs-6"><span> {code}</span></div>'
        f'<div class="col-sm-6 col-xs-6 centrado"><strong> {ves(rate)} </strong></div></div></div></div>\n')
    return ("<!DOCTYPE html>\n<html lang=\"es\"><head><meta charset=\"utf-8\"><title>BCV</title></head><body>\n"
            + row("euro", "EUR", d["eur"]) + row("dolar", "USD", d["usd"])
            + '<div class="pull-right dinpro center">Fecha Valor: <span class="date-display-single" property="dc:date" '
            f'datatype="xsd:dateTime" content="{date.isoformat()}T00:00:00-04:00">{fecha}</span></div>\n</body></html>\n')


def answer(path, query, d):
    """Returns (content type, body) for a path the app calls, or None."""
    date = datetime.date.fromisoformat(d["valueDate"])
    usd, eur, buy, sell = float(d["usd"]), float(d["eur"]), float(d["usdtBuy"]), float(d["usdtSell"])
    usd_oficial = dolarapi_entry("oficial", "Oficial", "USD", usd, usd, date)
    if path == "/v1/dolares/oficial":
        body = usd_oficial
    elif path == "/v1/euros/oficial":
        body = dolarapi_entry("oficial", "Oficial", "EUR", eur, eur, date)
    elif path == "/v1/dolares":
        body = [usd_oficial, dolarapi_entry("paralelo", "Paralelo", "USD", buy, sell, date)]
    elif path == "/api/bcv":
        midnight = datetime.datetime.combine(date, datetime.time(), datetime.timezone(datetime.timedelta(hours=-4)))
        body = {"usd": usd, "eur": eur, "time": int(midnight.timestamp())}
    elif path == "/api/v1/dollar" and query == "page=bcv":
        update = date.strftime("%d/%m/%Y")
        body = {"monitors": {"usd": {"price": usd, "last_update": update},
                             "eur": {"price": eur, "last_update": update}}}
    elif path == "/api/v1/rates/current":
        body = {"success": True, "data": {
            "binance": {"buy_rate": buy, "sell_rate": sell, "spread": round(sell - buy, 4)},
            "bcv": {"rate": usd},
            "brecha_pct": round(((buy + sell) / 2 / usd - 1) * 100, 2),
            "captured_at": datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="seconds")}}
    elif path == "/":
        return "text/html; charset=utf-8", bcv_page(d, date)
    else:
        return None
    return "application/json; charset=utf-8", json.dumps(body, ensure_ascii=False)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        with open(self.server.data_file, encoding="utf-8") as f:
            found = answer(url.path, url.query, json.load(f))
        if found is None:
            self.send_error(404)
            return
        payload = found[1].encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", found[0])
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Local stand-in for the app's rate sources")
    parser.add_argument("--port", type=int, default=18765)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "rates.json"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.data_file = args.data
    print(f"rates stub on http://127.0.0.1:{args.port}/ reading {args.data}", flush=True)
    server.serve_forever()
