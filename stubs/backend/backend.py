#!/usr/bin/python3
"""Stand-in for the fleet back end and its REST service, which can't be had here.

Broker side (RabbitMQ, as common.net.CommsThread uses it): takes every record the devices publish
on the topic exchange (routing keys "<app>.reg/.config/.message/.de/.ar") and the MDM responses on
the "MDM" exchange, logs one line per record, answers CONFIG from its service table, MSG-NEW and
MSG-REPLY with MSG-ACK, MSG-MFT with the messages it holds for the device (held until the device
sends MSG-RECV for them). Replies go to the exchange with the device id as routing key.
HTTP side: the login, password, vehicle and device-registration paths of the app's Retrofit
interfaces (common.authentication), from the drivers and vehicles in data.json.

  backend.py serve   [--port 8089] [--log /tmp/fleet-backend.log]
  backend.py send    --device ID --subject S --body B [--priority 1|2] [--type NORMAL|ROUTE_TO|NEED_ACK]
                     [--parent ID] [--address A --lat X --lng Y]
  backend.py service --code MESSAGING --enabled false
Common options: --amqp URI, --exchange NAME, --state FILE, --data FILE.
Uses Debian's python3-pika. The service table, held messages, sessions, login failures, changed
passwords and registered devices live in the JSON state file, shared by the commands.
"""
import argparse, datetime, fcntl, json, os, re, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs
import pika

HERE = os.path.dirname(os.path.abspath(__file__))
RECORD_KEYS = ("reg", "config", "message", "de", "ar")
MESSAGING_TYPES = {"NORMAL": "0", "ROUTE_TO": "1", "NEED_ACK": "2"}  # as common.messaging.MessagingType
SKIPPED = {"RecordType", "DeviceId", "EventDateTime", "GPS", "Odo", "AppVersion", "DeviceVersion",
           "iFaceVersion", "DeviceInfo", "iFaceInfo"}


def now():
    return datetime.datetime.now().astimezone().isoformat(timespec="milliseconds")


def change_state(args, fn):
    """Runs fn on the state under a file lock, writes the state back and returns fn's result."""
    with open(args.state + ".lock", "w") as lock:
        fcntl.flock(lock, fcntl.LOCK_EX)
        try:
            with open(args.state) as f:
                state = json.load(f)
        except FileNotFoundError:
            state = {}
        for key in ("services", "held", "sessions", "failed", "passwords", "devices"):
            state.setdefault(key, {})
        result = fn(state)
        with open(args.state + ".tmp", "w") as f:
            json.dump(state, f, indent=1)
        os.replace(args.state + ".tmp", args.state)
        return result


def connect(args):
    channel = pika.BlockingConnection(pika.URLParameters(args.amqp)).channel()
    channel.exchange_declare(args.exchange, "topic", durable=True)  # as CommsThread declares it
    channel.exchange_declare("MDM", "topic", durable=True)
    return channel


def publish(channel, args, device, body, correlation_id=None):
    headers = {"messageType": "transtech.config" if body["RecordType"] == "CONFIG" else "transtech.message",
               "messageVersion": "1.0.0", "messageFormat": "application/json"}
    if correlation_id:
        headers["correlationId"] = correlation_id
    props = pika.BasicProperties(message_id=str(uuid.uuid4()), headers=headers, content_type="application/json")
    channel.basic_publish(args.exchange, device, json.dumps(body).encode(), props)


class Log:
    def __init__(self, path):
        self.file = open(path, "a")

    def __call__(self, line):
        line = f"{now()} {line}"
        print(line, flush=True)
        self.file.write(line + "\n")
        self.file.flush()


def describe(record):
    fields = []
    for key, value in record.items():
        if key in SKIPPED:
            continue
        if key == "Services":
            value = ",".join(f"{s.get('Code')}" + ("=" + json.dumps(s["Enabled"]) if "Enabled" in s else "") for s in value)
        text = value if isinstance(value, str) else json.dumps(value)
        fields.append(f"{key}={text[:80]}")
    return " ".join(fields)


# ---- broker side ----------------------------------------------------------------------------

def on_record(args, log, channel, method, props, raw):
    try:
        record = json.loads(raw)
    except ValueError:
        log(f"{method.exchange}/{method.routing_key} not JSON: {raw[:200]!r}")
        return
    kind, device = record.get("RecordType"), record.get("DeviceId")
    key = method.routing_key if method.exchange == args.exchange else f"{method.exchange}/{method.routing_key}"
    log(f"{key} {kind} device={device} {describe(record)}")
    replies = []
    if kind == "CONFIG":
        table = change_state(args, lambda st: dict(st["services"]))
        services = [{"Code": s["Code"], "Enabled": table.get(s["Code"], True)} for s in record.get("Services", [])]
        replies.append(({"RecordType": "CONFIG", "DeviceId": device, "EventDateTime": now(), "Services": services}, None))
    elif kind in ("MSG-NEW", "MSG-REPLY"):
        replies.append(({"RecordType": "MSG-ACK", "DeviceId": device, "EventDateTime": now(),
                         "DeviceMessageId": record.get("DeviceMessageId")}, None))
    elif kind == "MSG-MFT":
        replies += [(m["body"], m.get("parent")) for m in change_state(args, lambda st: list(st["held"].get(device, [])))]
    elif kind == "MSG-RECV":
        def received(st):
            st["held"][device] = [m for m in st["held"].get(device, []) if m["body"]["MessageRef"] != record.get("MessageRef")]
        change_state(args, received)
    elif kind == "DE" and record.get("Action") == "LogoffDriver":
        def logoff(st):
            if st["sessions"].get(str(record.get("DriverId")), {}).get("device") == device:
                del st["sessions"][str(record.get("DriverId"))]
        change_state(args, logoff)
    for body, parent in replies:
        publish(channel, args, device, body, parent)
        log(f"  -> {device} {body['RecordType']} {describe(body)}")


def serve_broker(args, log):
    channel = connect(args)
    queue = "fleet-backend"
    channel.queue_declare(queue, durable=True)
    for key in RECORD_KEYS:
        channel.queue_bind(queue, args.exchange, f"*.{key}")
    channel.queue_bind(queue, "MDM", "#")
    def handle(ch, method, props, raw):
        try:
            on_record(args, log, ch, method, props, raw)
        except (KeyError, TypeError, AttributeError) as e:  # a malformed record is logged, not fatal
            log(f"{method.routing_key} record not understood ({e!r}): {raw[:200]!r}")
    channel.basic_consume(queue, handle, auto_ack=True)
    log(f"broker {args.amqp} exchange {args.exchange}: consuming {queue}")
    channel.start_consuming()


# ---- HTTP side ------------------------------------------------------------------------------

def make_handler(args, log):
    data = json.load(open(args.data))
    max_attempts = data["maxLoginAttempts"]

    def driver(username):
        return next((d for d in data["drivers"] if d["username"] == username), None)

    def company(key):
        return next((c for c in data["companies"] if c["apiKey"] == key), None)

    def login(body, device, clear):
        """Returns (status, answer) for a login; a wrong password counts as a failed attempt."""
        d = driver(body.get("username"))

        def attempt(st):
            if d is None:
                return 401, {"message": "Unknown user", "maxAttempts": max_attempts, "failedAttempts": 0}
            failed = st["failed"].get(d["username"], 0)
            if failed >= max_attempts or st["passwords"].get(d["username"], d["password"]) != body.get("password"):
                failed = st["failed"][d["username"]] = min(failed + 1, max_attempts)
                return 401, {"message": "Wrong password" if failed < max_attempts else "Account locked",
                             "maxAttempts": max_attempts, "failedAttempts": failed}
            session = st["sessions"].get(str(d["id"]))
            if session and session["device"] != device and not clear:
                return 409, {"message": f"Driver has a session on device {session['device']}"}
            st["failed"][d["username"]] = 0
            token = str(uuid.uuid4())
            st["sessions"][str(d["id"])] = {"device": device, "token": token, "since": now()}
            return 200, {"id": d["id"], "firstName": d["firstName"], "lastName": d["lastName"], "auth": {"token": token}}
        return change_state(args, attempt)

    def change_password(body, token):
        d = driver(body.get("username"))

        def apply(st):
            if d is None or st["sessions"].get(str(d["id"]), {}).get("token") != token:
                return 401, {"message": "Not logged in"}
            if st["passwords"].get(d["username"], d["password"]) != body.get("oldPassword"):
                return 401, {"message": "Wrong password", "maxAttempts": max_attempts,
                             "failedAttempts": st["failed"].get(d["username"], 0)}
            st["passwords"][d["username"]] = body.get("newPassword")
            return 200, None
        return change_state(args, apply)

    def vehicles(key, query=None, vehicle_id=None):
        c = company(key)
        if c is None:
            return 401, {"message": "Unknown API key"}
        own = [{k: v[k] for k in ("id", "name", "registration")} for v in data["vehicles"] if v["companyId"] == c["id"]]
        if vehicle_id is not None:
            found = [v for v in own if v["id"] == vehicle_id]
            return (200, found[0]) if found else (404, {"message": f"No vehicle {vehicle_id}"})
        text = query.get("text", [""])[0].lower()
        hits = [v for v in own if text in v["name"].lower() or text in v["registration"].lower()]
        return 200, hits[:int(query.get("limit", [len(hits)])[0])]

    def register(body):
        c = next((c for c in data["companies"] if c["registrationCode"] == body.get("code")), None)
        if c is None or body.get("companyId") not in (None, "", str(c["id"])):
            return 404, "Unknown registration code"

        def apply(st):
            known = st["devices"].get(body["imei"])
            device = {"companyId": c["id"], "id": known["id"] if known else len(st["devices"]) + 1,
                      "imei": body["imei"], "name": f"{c['name']} {body['imei']}", "serialNumber": body["imei"],
                      "status": "REGISTERED", "version": known["version"] + 1 if known else 1,
                      "region": body.get("region"), "workOrder": body.get("workOrder"), "registeredAt": body.get("dateTime")}
            device["path"] = f"/companies/{c['id']}/devices/{device['id']}"
            st["devices"][body["imei"]] = device
            return 200, device
        return change_state(args, apply)

    class Handler(BaseHTTPRequestHandler):
        def answer(self, status, body):
            raw = b"" if body is None else (body if isinstance(body, str) else json.dumps(body)).encode()
            self.send_response(status)
            self.send_header("Content-Type", "text/plain" if isinstance(body, str) else "application/json")
            self.send_header("Content-Length", str(len(raw)))
            self.end_headers()
            self.wfile.write(raw)
            log(f"HTTP {self.command} {self.path} device={self.headers.get('X-Device-Id')} -> {status} {raw[:120].decode()}")

        def do_GET(self):
            url, key = urlparse(self.path), self.headers.get("X-Api-Key")
            fetch = re.search(r"/vehicles/(\d+)$", url.path)
            if url.path.endswith("/vehicles/lookup"):
                self.answer(*vehicles(key, query=parse_qs(url.query)))
            elif fetch:
                self.answer(*vehicles(key, vehicle_id=int(fetch.group(1))))
            else:
                self.answer(404, {"message": "No such path"})

        def do_POST(self):
            path = urlparse(self.path).path
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            device = self.headers.get("X-Device-Id")
            token = (self.headers.get("Authorization") or "").replace("Bearer ", "", 1)
            if path.endswith("/auth/login") or path.endswith("/auth/login/clear-sessions"):
                self.answer(*login(body, device, path.endswith("/clear-sessions")))
            elif path.endswith("/auth/change-password"):
                self.answer(*change_password(body, token))
            elif path.endswith("/devices/register"):
                self.answer(*register(body))
            else:
                self.answer(404, {"message": "No such path"})

        def log_message(self, *_):
            pass
    return Handler


# ---- commands -------------------------------------------------------------------------------

def send(args):
    message_ref = str(uuid.uuid4())
    text = args.body
    if args.type == "ROUTE_TO":
        text = json.dumps({"routeToAddress": args.address or "", "message": args.body,
                           "GPS": {"Lat": args.lat or 0.0, "Lng": args.lng or 0.0}})
    body = {"RecordType": "MSG-REPLY" if args.parent else "MSG-NEW", "DeviceId": args.device, "MessageRef": message_ref,
            "Subject": args.subject, "Message": text, "EventDateTime": now(),
            "MessagePriority": args.priority, "MessageType": MESSAGING_TYPES[args.type]}
    change_state(args, lambda st: st["held"].setdefault(args.device, []).append({"body": body, "parent": args.parent}))
    channel = connect(args)
    publish(channel, args, args.device, body, args.parent)
    channel.connection.close()
    print(f"sent {body['RecordType']} {message_ref} to {args.device}")


def main():
    p = argparse.ArgumentParser(description="Stand-in for the fleet back end and its REST service.")
    p.add_argument("--amqp", default="amqp://guest:guest@127.0.0.1:5672/%2F")
    p.add_argument("--exchange", default="fleet", help="the exchange the app is provisioned with (broker.exchange)")
    p.add_argument("--state", default="/tmp/fleet-backend-state.json")
    p.add_argument("--data", default=os.path.join(HERE, "data.json"))
    sub = p.add_subparsers(dest="command", required=True)
    s = sub.add_parser("serve")
    s.add_argument("--port", type=int, default=8089)
    s.add_argument("--log", default="/tmp/fleet-backend.log")
    s = sub.add_parser("send")
    s.add_argument("--device", required=True)
    s.add_argument("--subject", required=True)
    s.add_argument("--body", required=True)
    s.add_argument("--priority", type=int, choices=(1, 2), default=1)
    s.add_argument("--type", choices=MESSAGING_TYPES, default="NORMAL")
    s.add_argument("--parent")
    s.add_argument("--address")
    s.add_argument("--lat", type=float)
    s.add_argument("--lng", type=float)
    s = sub.add_parser("service")
    s.add_argument("--code", required=True)
    s.add_argument("--enabled", required=True, choices=("true", "false"))
    args = p.parse_args()
    if args.command == "serve":
        log = Log(args.log)
        server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(args, log))
        threading.Thread(target=server.serve_forever, daemon=True).start()
        log(f"REST on http://127.0.0.1:{args.port}/")
        while True:  # the broker may still be starting, or restart: connect again
            try:
                serve_broker(args, log)
            except pika.exceptions.AMQPConnectionError as e:
                log(f"broker connection lost ({e!r}), retrying in 5 s")
                time.sleep(5)
    elif args.command == "send":
        send(args)
    else:
        change_state(args, lambda st: st["services"].__setitem__(args.code.upper(), args.enabled == "true"))
        print(f"service {args.code.upper()} enabled={args.enabled}")


if __name__ == "__main__":
    main()
