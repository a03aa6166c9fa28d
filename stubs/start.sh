#!/bin/bash
# Starts the stub server (server.py) for the app's outside hosts; see README.md. Safe to run again.
set -e
cd "$(dirname "$0")"
mkdir -p work
if [ -f work/server.pid ] && grep -q server.py "/proc/$(cat work/server.pid)/cmdline" 2>/dev/null; then
  kill "$(cat work/server.pid)" 2>/dev/null || true
  for i in $(seq 50); do kill -0 "$(cat work/server.pid)" 2>/dev/null || break; sleep 0.1; done
  rm -f work/server.pid
fi
HOSTS=$(awk '!/^#/ && NF > 1 && $2 != "localhost" { print $2 }' hosts)
if [ ! -f work/cert.pem ] || [ ! -f work/truststore.jks ] || [ hosts -nt work/cert.pem ]; then
  SAN=$(echo $HOSTS | sed 's/^/DNS:/; s/ /,DNS:/g')
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=stub server" \
    -addext "subjectAltName=$SAN" -keyout work/key.pem -out work/cert.pem 2>/dev/null
  rm -f work/truststore.jks
  keytool -importcert -noprompt -alias stub -file work/cert.pem -keystore work/truststore.jks -storepass changeit >/dev/null 2>&1
fi
cp data.json work/data.json
python3 server.py build
nohup python3 server.py > work/server.log 2>&1 &
echo $! > work/server.pid
for i in $(seq 50); do
  if curl -s -o /dev/null --max-time 2 --resolve www.11888.gr:443:127.0.0.1 --cacert work/cert.pem https://www.11888.gr/; then
    echo "stub server running (pid $(cat work/server.pid))"; exit 0
  fi
  sleep 0.2
done
echo "stub server did not start; see stubs/work/server.log" >&2; exit 1
