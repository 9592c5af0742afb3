#!/usr/bin/env bash
# Local cluster to run and test the tool against.
# - OpenSearch itself (integ-test-zip from Maven Central), single node, plain HTTP on 127.0.0.1:9201.
# - In front of it a STAND-IN for a secured cluster's HTTPS and login, which this OpenSearch build
#   lacks: Debian's nginx on 127.0.0.1:9200 (the tool's default URL https://localhost:9200) with a
#   self-signed certificate and basic auth (user admin, password bpc-secret), proxying to 9201.
# Usage: cluster.sh start | stop | test   (test: start, mvn verify, stop whatever the result)
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$PWD
DIR=$ROOT/.cluster
OS_HOME=$DIR/opensearch-3.3.0
NGINX=$DIR/nginx
OS_USER=bpc-opensearch
AUTH_USER=admin
AUTH_PASSWORD=bpc-secret
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

start_opensearch() {
  if alive "$OS_HOME/opensearch.pid"; then echo "OpenSearch already runs"; return; fi
  if [ ! -d "$OS_HOME" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
      -Dartifact=org.opensearch.distribution.integ-test-zip:opensearch:3.3.0:zip -DoutputDirectory="$DIR"
  fi
  local run=()
  if [ "$(id -u)" = 0 ]; then
    # OpenSearch refuses to run as root.
    id -u "$OS_USER" >/dev/null 2>&1 || useradd --system --user-group --no-create-home --shell /usr/sbin/nologin "$OS_USER"
    chown -R "$OS_USER:" "$OS_HOME"
    runuser -u "$OS_USER" -- test -x "$OS_HOME/bin" || { echo "$OS_USER cannot enter $OS_HOME" >&2; exit 1; }
    run=(runuser -u "$OS_USER" --)
  fi
  "${run[@]}" env JAVA_HOME="$JAVA_HOME" OPENSEARCH_JAVA_OPTS="-Xms512m -Xmx512m" \
    "$OS_HOME/bin/opensearch" -d -p "$OS_HOME/opensearch.pid" -Ediscovery.type=single-node \
    -Enetwork.host=127.0.0.1 -Ehttp.port=9201 -Ecluster.routing.allocation.disk.threshold_enabled=false \
    </dev/null >"$DIR/opensearch.out" 2>&1
  for _ in $(seq 120); do
    curl -sf "http://127.0.0.1:9201/_cluster/health?wait_for_status=yellow&timeout=1s" >/dev/null && return
    sleep 1
  done
  echo "OpenSearch did not answer; see $DIR/opensearch.out and $OS_HOME/logs" >&2
  exit 1
}

start_nginx() {
  if alive "$NGINX/nginx.pid"; then echo "nginx already runs"; return; fi
  mkdir -p "$NGINX"
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
    -keyout "$NGINX/key.pem" -out "$NGINX/cert.pem" 2>/dev/null
  printf '%s:%s\n' "$AUTH_USER" "$(openssl passwd -apr1 "$AUTH_PASSWORD")" > "$NGINX/htpasswd"
  local user=""
  if [ "$(id -u)" = 0 ]; then user="user $OS_USER;"; chown -R "$OS_USER:" "$NGINX"; fi
  cat > "$NGINX/nginx.conf" <<EOF
$user
pid $NGINX/nginx.pid;
error_log $NGINX/error.log;
events {}
http {
  access_log off;
  client_body_temp_path $NGINX/tmp_body;
  proxy_temp_path $NGINX/tmp_proxy;
  fastcgi_temp_path $NGINX/tmp_fastcgi;
  uwsgi_temp_path $NGINX/tmp_uwsgi;
  scgi_temp_path $NGINX/tmp_scgi;
  client_max_body_size 100m;
  server {
    listen 127.0.0.1:9200 ssl;
    ssl_certificate $NGINX/cert.pem;
    ssl_certificate_key $NGINX/key.pem;
    auth_basic "OpenSearch";
    auth_basic_user_file $NGINX/htpasswd;
    location / {
      proxy_pass http://127.0.0.1:9201;
      proxy_set_header Authorization "";
    }
  }
}
EOF
  nginx -e "$NGINX/error.log" -p "$NGINX" -c "$NGINX/nginx.conf"
}

stop_pid() {
  alive "$1" || return 0
  local pid; pid=$(cat "$1")
  kill "$pid"
  for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
  rm -f "$1"
}

stop() {
  stop_pid "$NGINX/nginx.pid"
  stop_pid "$OS_HOME/opensearch.pid"
}

case "${1:-}" in
  start) start_opensearch; start_nginx; echo "OpenSearch: http://localhost:9201, TLS front: https://localhost:9200" ;;
  stop) stop ;;
  test) start_opensearch; trap stop EXIT; start_nginx; mvn -B verify ;;
  *) echo "usage: $0 start | stop | test" >&2; exit 2 ;;
esac
