/*
 * STAND-IN for the native core library "incycore" (bin/libincycore.so), which the program loads
 * through JNA (core.IncycoreLib, wrapped by core.IncyCore). The real library is a proxy engine
 * that is not part of this repository; this file is a small plain C stand-in written from the
 * callers in this repository (core/IncyCore.kt, service/XrayProcessManager.kt,
 * service/StandaloneEngine.kt, util/SocksProbe.kt, util/NetworkProbe.kt). It is no proxy engine:
 *
 *  - IncycoreXrayStart(configJSON) reads the config JSON's "inbounds" and serves every "socks" /
 *    "mixed" inbound as a plain SOCKS5 server on 127.0.0.1:<port> (CONNECT only; IPv4, domain and
 *    IPv6 targets; no-auth, or user/pass when settings.auth is "password"), relaying each
 *    connection DIRECTLY to its target. A "mixed" inbound also answers HTTP proxy requests
 *    (CONNECT host:port, or a plain request with an absolute http:// URL; Basic auth when set).
 *    Outbounds, routing, TUN inbounds etc. are ignored.
 *  - IncycoreXrayQueryStats reports the relayed bytes per tagged inbound in the names the program
 *    parses: [{"name":"inbound>>>TAG>>>traffic>>>uplink","value":N}, ...downlink...].
 *  - IncycoreXrayStop closes the listeners (the ports are free again) and drops the connections.
 *  - The ping calls time a plain TCP connect to the first proxy outbound's address:port.
 *  - SSTP / OpenConnect / AmneziaWG starts build no tunnel: they answer as StandaloneEngine expects
 *    (JSON with an address), and their byte counters stay 0.
 *
 * Return conventions (IncyCore.kt): every char* result is malloc'd, copied by the JVM and released
 * through IncycoreFreeString; NULL means success for Start/Stop calls, any other text is an error.
 * The stand-in's worker binary (worker.c) is linked with this file and reuses its SOCKS server.
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define EXPORT __attribute__((visibility("default")))

/* ------------------------------------------------------------------------------------------ */
/* Tiny JSON reader (just enough to walk an xray config)                                      */
/* ------------------------------------------------------------------------------------------ */

enum { J_NULL, J_BOOL, J_NUM, J_STR, J_ARR, J_OBJ };

typedef struct jv {
    int t;
    double num;
    char *s;            /* J_STR */
    struct jv **v;      /* J_ARR / J_OBJ members */
    char **k;           /* J_OBJ keys */
    int n, cap;
} jv;

typedef struct { const char *p; int depth; } jp;

static void jfree(jv *x) {
    if (!x) return;
    for (int i = 0; i < x->n; i++) {
        jfree(x->v[i]);
        if (x->k) free(x->k[i]);
    }
    free(x->v);
    free(x->k);
    free(x->s);
    free(x);
}

static jv *jnew(int t) {
    jv *x = calloc(1, sizeof *x);
    if (x) x->t = t;
    return x;
}

static int jpush(jv *a, char *key, jv *val) {
    if (a->n == a->cap) {
        int c = a->cap ? a->cap * 2 : 8;
        jv **nv = realloc(a->v, c * sizeof *nv);
        if (!nv) return -1;
        a->v = nv;
        if (a->t == J_OBJ) {
            char **nk = realloc(a->k, c * sizeof *nk);
            if (!nk) return -1;
            a->k = nk;
        }
        a->cap = c;
    }
    a->v[a->n] = val;
    if (a->t == J_OBJ) a->k[a->n] = key;
    a->n++;
    return 0;
}

static void jws(jp *q) {
    while (*q->p == ' ' || *q->p == '\t' || *q->p == '\n' || *q->p == '\r') q->p++;
}

static int hex4(const char *p, unsigned *out) {
    unsigned v = 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i];
        v <<= 4;
        if (c >= '0' && c <= '9') v |= c - '0';
        else if (c >= 'a' && c <= 'f') v |= c - 'a' + 10;
        else if (c >= 'A' && c <= 'F') v |= c - 'A' + 10;
        else return -1;
    }
    *out = v;
    return 0;
}

static char *jstring(jp *q) {
    size_t cap = 32, len = 0;
    char *out = malloc(cap);
    if (!out) return NULL;
    q->p++; /* opening quote */
    for (;;) {
        if (len + 5 > cap) {
            char *n = realloc(out, cap *= 2);
            if (!n) { free(out); return NULL; }
            out = n;
        }
        unsigned char c = (unsigned char)*q->p++;
        if (c == 0) { free(out); return NULL; }
        if (c == '"') break;
        if (c != '\\') { out[len++] = (char)c; continue; }
        c = (unsigned char)*q->p++;
        switch (c) {
        case '"': case '\\': case '/': out[len++] = (char)c; break;
        case 'b': out[len++] = '\b'; break;
        case 'f': out[len++] = '\f'; break;
        case 'n': out[len++] = '\n'; break;
        case 'r': out[len++] = '\r'; break;
        case 't': out[len++] = '\t'; break;
        case 'u': {
            unsigned cp, lo;
            if (hex4(q->p, &cp)) { free(out); return NULL; }
            q->p += 4;
            if (cp >= 0xD800 && cp < 0xDC00 && q->p[0] == '\\' && q->p[1] == 'u' &&
                hex4(q->p + 2, &lo) == 0 && lo >= 0xDC00 && lo < 0xE000) {
                cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                q->p += 6;
            }
            if (cp < 0x80) out[len++] = (char)cp;
            else if (cp < 0x800) {
                out[len++] = (char)(0xC0 | (cp >> 6));
                out[len++] = (char)(0x80 | (cp & 0x3F));
            } else if (cp < 0x10000) {
                out[len++] = (char)(0xE0 | (cp >> 12));
                out[len++] = (char)(0x80 | ((cp >> 6) & 0x3F));
                out[len++] = (char)(0x80 | (cp & 0x3F));
            } else {
                out[len++] = (char)(0xF0 | (cp >> 18));
                out[len++] = (char)(0x80 | ((cp >> 12) & 0x3F));
                out[len++] = (char)(0x80 | ((cp >> 6) & 0x3F));
                out[len++] = (char)(0x80 | (cp & 0x3F));
            }
            break;
        }
        default: free(out); return NULL;
        }
    }
    out[len] = 0;
    return out;
}

static jv *jvalue(jp *q) {
    jws(q);
    if (++q->depth > 200) return NULL;
    jv *x = NULL;
    char c = *q->p;
    if (c == '{' || c == '[') {
        x = jnew(c == '{' ? J_OBJ : J_ARR);
        if (!x) return NULL;
        char close = c == '{' ? '}' : ']';
        q->p++;
        jws(q);
        if (*q->p == close) { q->p++; goto done; }
        for (;;) {
            char *key = NULL;
            jws(q);
            if (x->t == J_OBJ) {
                if (*q->p != '"' || !(key = jstring(q))) goto fail;
                jws(q);
                if (*q->p++ != ':') { free(key); goto fail; }
            }
            jv *m = jvalue(q);
            if (!m || jpush(x, key, m)) { free(key); jfree(m); goto fail; }
            jws(q);
            if (*q->p == ',') { q->p++; continue; }
            if (*q->p == close) { q->p++; break; }
            goto fail;
        }
    } else if (c == '"') {
        x = jnew(J_STR);
        if (!x || !(x->s = jstring(q))) goto fail;
    } else if (!strncmp(q->p, "true", 4) || !strncmp(q->p, "false", 5)) {
        x = jnew(J_BOOL);
        if (!x) return NULL;
        x->num = c == 't';
        q->p += c == 't' ? 4 : 5;
    } else if (!strncmp(q->p, "null", 4)) {
        x = jnew(J_NULL);
        q->p += 4;
    } else {
        char *end;
        double d = strtod(q->p, &end);
        if (end == q->p) return NULL;
        x = jnew(J_NUM);
        if (!x) return NULL;
        x->num = d;
        q->p = end;
    }
done:
    q->depth--;
    return x;
fail:
    jfree(x);
    return NULL;
}

static jv *jparse(const char *text) {
    if (!text) return NULL;
    jp q = { text, 0 };
    return jvalue(&q);
}

static jv *jget(const jv *o, const char *key) {
    if (!o || o->t != J_OBJ) return NULL;
    for (int i = 0; i < o->n; i++)
        if (!strcmp(o->k[i], key)) return o->v[i];
    return NULL;
}

static jv *jat(const jv *a, int i) {
    return a && a->t == J_ARR && i >= 0 && i < a->n ? a->v[i] : NULL;
}

static const char *jstr(const jv *x) {
    return x && x->t == J_STR ? x->s : NULL;
}

/* Numbers may come as JSON numbers or numeric strings ("port": "10808"). */
static int jint(const jv *x, int def) {
    if (x && x->t == J_NUM) return (int)x->num;
    if (x && x->t == J_STR && x->s[0] >= '0' && x->s[0] <= '9') return atoi(x->s);
    return def;
}

/* ------------------------------------------------------------------------------------------ */
/* Small string builder for the JSON replies                                                   */
/* ------------------------------------------------------------------------------------------ */

typedef struct { char *b; size_t len, cap; } sb;

static void sbf(sb *s, const char *fmt, ...) {
    va_list ap;
    for (;;) {
        size_t room = s->cap - s->len;
        va_start(ap, fmt);
        int n = vsnprintf(s->b ? s->b + s->len : NULL, s->b ? room : 0, fmt, ap);
        va_end(ap);
        if (n < 0) return;
        if (s->b && (size_t)n < room) { s->len += n; return; }
        size_t cap = s->cap ? s->cap : 256;
        while (cap - s->len <= (size_t)n) cap *= 2;
        char *nb = realloc(s->b, cap);
        if (!nb) return;
        s->b = nb;
        s->cap = cap;
    }
}

/* JSON string body with quotes and backslashes escaped (control characters dropped). */
static void sb_jstr(sb *s, const char *v) {
    sbf(s, "\"");
    for (; v && *v; v++) {
        if (*v == '"' || *v == '\\') sbf(s, "\\%c", *v);
        else if ((unsigned char)*v >= 0x20) sbf(s, "%c", *v);
    }
    sbf(s, "\"");
}

static char *textf(const char *fmt, ...) {
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    return strdup(buf);
}

/* ------------------------------------------------------------------------------------------ */
/* Networking helpers                                                                         */
/* ------------------------------------------------------------------------------------------ */

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* Connects to one address with a timeout; returns a blocking fd or -1 with errno set. */
static int connect_addr(const struct sockaddr *sa, socklen_t len, int timeout_ms) {
    int fd = socket(sa->sa_family, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
    if (fd < 0) return -1;
    if (connect(fd, sa, len) < 0) {
        if (errno != EINPROGRESS) { int e = errno; close(fd); errno = e; return -1; }
        struct pollfd p = { fd, POLLOUT, 0 };
        int r;
        do r = poll(&p, 1, timeout_ms); while (r < 0 && errno == EINTR);
        if (r <= 0) { close(fd); errno = r == 0 ? ETIMEDOUT : errno; return -1; }
        int err = 0;
        socklen_t el = sizeof err;
        getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el);
        if (err) { close(fd); errno = err; return -1; }
    }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
    return fd;
}

/* Resolves host and connects to the first address that answers. *gai gets a resolver error. */
static int dial(const char *host, int port, int timeout_ms, int *gai) {
    char ps[16];
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(ps, sizeof ps, "%d", port);
    *gai = getaddrinfo(host, ps, &hints, &res);
    if (*gai) return -1;
    int fd = -1, e = EHOSTUNREACH;
    for (struct addrinfo *a = res; a && fd < 0; a = a->ai_next) {
        fd = connect_addr(a->ai_addr, a->ai_addrlen, timeout_ms);
        if (fd < 0) e = errno;
    }
    freeaddrinfo(res);
    if (fd < 0) errno = e;
    return fd;
}

static int read_full(int fd, void *buf, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = recv(fd, (char *)buf + got, n - got, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        got += r;
    }
    return 0;
}

static int write_full(int fd, const void *buf, size_t n) {
    size_t put = 0;
    while (put < n) {
        ssize_t r = send(fd, (const char *)buf + put, n - put, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        put += r;
    }
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* SOCKS5 inbound server                                                                      */
/* ------------------------------------------------------------------------------------------ */

#define MAX_LISTENERS 16
#define MAX_ACCOUNTS 8
#define MAX_CONNS 4096

typedef struct listener {
    int fd, port, refs, stopping;
    char tag[256];
    int auth, naccounts, mixed;
    char user[MAX_ACCOUNTS][256], pass[MAX_ACCOUNTS][256];
    int64_t up, down;     /* bytes client->target and target->client */
    pthread_t thread;
} listener;

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static listener *g_listeners[MAX_LISTENERS];
static int g_nlisteners;
static int g_running;
static int g_conn_fds[MAX_CONNS];   /* open relay sockets, for Stop / ResetXrayConnections */
static int g_conn_init;

static void listener_unref(listener *l) {
    if (__atomic_sub_fetch(&l->refs, 1, __ATOMIC_ACQ_REL) == 0) free(l);
}

static int conn_register(int fd) {
    pthread_mutex_lock(&g_mu);
    if (!g_conn_init) {
        for (int i = 0; i < MAX_CONNS; i++) g_conn_fds[i] = -1;
        g_conn_init = 1;
    }
    int slot = -1;
    for (int i = 0; i < MAX_CONNS; i++)
        if (g_conn_fds[i] < 0) { g_conn_fds[i] = fd; slot = i; break; }
    pthread_mutex_unlock(&g_mu);
    return slot;
}

/* Removes the fd from the registry, then closes it (under the lock, so Reset never hits a reused fd). */
static void conn_close(int fd, int slot) {
    pthread_mutex_lock(&g_mu);
    if (slot >= 0 && g_conn_fds[slot] == fd) g_conn_fds[slot] = -1;
    close(fd);
    pthread_mutex_unlock(&g_mu);
}

/* Caller holds g_mu. */
static void conns_shutdown_locked(void) {
    if (!g_conn_init) return;
    for (int i = 0; i < MAX_CONNS; i++)
        if (g_conn_fds[i] >= 0) shutdown(g_conn_fds[i], SHUT_RDWR);
}

static int socks_reply(int fd, unsigned char code) {
    unsigned char r[10] = { 5, code, 0, 1, 0, 0, 0, 0, 0, 0 };
    return write_full(fd, r, sizeof r);
}

static unsigned char errno_to_socks(int e) {
    switch (e) {
    case ECONNREFUSED: return 5;
    case ENETUNREACH: return 3;
    case EHOSTUNREACH: case ETIMEDOUT: return 4;
    default: return 1;
    }
}

typedef struct { int fd; listener *l; } conn_arg;

static void relay(int c, int t, listener *l) {
    struct pollfd p[2] = { { c, POLLIN, 0 }, { t, POLLIN, 0 } };
    char buf[32768];
    while (p[0].fd >= 0 || p[1].fd >= 0) {
        if (poll(p, 2, -1) < 0) {
            if (errno == EINTR) continue;
            return;
        }
        for (int i = 0; i < 2; i++) {
            if (p[i].fd < 0 || !p[i].revents) continue;
            int from = i == 0 ? c : t, to = i == 0 ? t : c;
            ssize_t n = recv(from, buf, sizeof buf, 0);
            if (n < 0 && errno == EINTR) continue;
            if (n < 0) return;
            if (n == 0) {               /* half-close: pass the EOF on, keep the other way open */
                shutdown(to, SHUT_WR);
                p[i].fd = -1;
                continue;
            }
            if (write_full(to, buf, n)) return;
            __atomic_add_fetch(i == 0 ? &l->up : &l->down, n, __ATOMIC_RELAXED);
        }
    }
}

/* "Basic " credentials of an HTTP proxy request: base64 of "user:pass" (RFC 7617). */
static void basic_token(const char *user, const char *pass, char *out) {
    static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char in[520];
    int n = snprintf(in, sizeof in, "%s:%s", user, pass), o = 0;
    for (int i = 0; i < n; i += 3) {
        unsigned v = (unsigned char)in[i] << 16 | (i + 1 < n ? (unsigned char)in[i + 1] << 8 : 0)
                     | (i + 2 < n ? (unsigned char)in[i + 2] : 0);
        for (int k = 0; k < 4; k++) out[o++] = i + k <= n ? b64[v >> (18 - 6 * k) & 63] : '=';
    }
    out[o] = 0;
}

static int http_reply(int c, const char *status, const char *extra) {
    char r[256];
    int n = snprintf(r, sizeof r, "HTTP/1.1 %s\r\n%sContent-Length: 0\r\nConnection: close\r\n\r\n", status, extra);
    write_full(c, r, n);
    return -1;
}

/* An HTTP proxy request on a mixed inbound: "CONNECT host:port", or a request with an absolute
 * http:// URL, which is sent on as an origin-form request with "Connection: close". Returns the
 * registered target socket (its slot in *tslot), or -1 after answering the client. */
static int http_request(int c, listener *l, int *tslot) {
    char req[16384], *end = NULL;
    size_t n = 0;
    while (!end) {
        if (n == sizeof req - 1) return http_reply(c, "431 Request Header Fields Too Large", "");
        ssize_t r = recv(c, req + n, sizeof req - 1 - n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        req[n += r] = 0;
        end = strstr(req, "\r\n\r\n");
    }
    char method[32], target[4096], version[16], host[300];
    if (sscanf(req, "%31s %4095s %15s", method, target, version) != 3) return http_reply(c, "400 Bad Request", "");
    int tunnel = !strcasecmp(method, "CONNECT");
    char *headers = strstr(req, "\r\n") + 2;
    if (l->auth) {
        int ok = 0;
        for (char *h = headers; h < end && !ok; h = strstr(h, "\r\n") + 2) {
            char tok[1100];
            if (strncasecmp(h, "Proxy-Authorization:", 20) || sscanf(h + 20, " Basic %1099s", tok) != 1) continue;
            for (int i = 0; i < l->naccounts && !ok; i++) {
                char want[1100];
                basic_token(l->user[i], l->pass[i], want);
                ok = !strcmp(tok, want);
            }
        }
        if (!ok) return http_reply(c, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"proxy\"\r\n");
    }
    char *hp = target, *path = NULL;
    if (!tunnel) {
        if (strncasecmp(target, "http://", 7)) return http_reply(c, "400 Bad Request", "");
        hp = target + 7;
        path = strchr(hp, '/');
    }
    size_t hl = path ? (size_t)(path - hp) : strlen(hp);
    char *name = hp, *colon;
    if (hp[0] == '[') {                                  /* [IPv6]:port */
        char *rb = memchr(hp, ']', hl);
        if (!rb) return http_reply(c, "400 Bad Request", "");
        name = hp + 1;
        hl = rb - name;
        colon = rb[1] == ':' ? rb + 1 : NULL;
    } else if ((colon = memrchr(hp, ':', hl))) {
        hl = colon - hp;
    }
    int port = colon ? atoi(colon + 1) : tunnel ? 443 : 80;
    if (hl == 0 || hl >= sizeof host || port <= 0 || port > 65535) return http_reply(c, "400 Bad Request", "");
    memcpy(host, name, hl);
    host[hl] = 0;
    int gai = 0, t = dial(host, port, 10000, &gai);
    if (t < 0) return http_reply(c, "502 Bad Gateway", "");
    *tslot = conn_register(t);
    char *body = end + 4;
    size_t rest = req + n - body;
    sb out = { 0 };
    if (tunnel) {
        if (write_full(c, "HTTP/1.1 200 Connection established\r\n\r\n", 39)) rest = 0;
    } else {
        sbf(&out, "%s %s %s\r\n", method, path ? path : "/", version);
        for (char *h = headers, *e; h < end + 2; h = e + 2) {
            e = strstr(h, "\r\n");
            if (strncasecmp(h, "Proxy-", 6) && strncasecmp(h, "Connection:", 11))
                sbf(&out, "%.*s\r\n", (int)(e - h), h);
        }
        sbf(&out, "Connection: close\r\n\r\n");
    }
    if ((out.len && write_full(t, out.b, out.len)) || (rest && write_full(t, body, rest))) {
        free(out.b);
        conn_close(t, *tslot);
        return -1;
    }
    __atomic_add_fetch(&l->up, out.len + rest, __ATOMIC_RELAXED);
    free(out.b);
    return t;
}

static void *socks_conn(void *arg) {
    conn_arg *a = arg;
    int c = a->fd, t = -1, cslot, tslot = -1;
    listener *l = a->l;
    free(a);
    cslot = conn_register(c);
    unsigned char h[262];
    struct timeval tv = { 30, 0 };
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);

    /* A mixed inbound also takes HTTP proxy requests; a SOCKS5 greeting starts with byte 5. */
    if (l->mixed && recv(c, h, 1, MSG_PEEK) == 1 && h[0] != 5) {
        if ((t = http_request(c, l, &tslot)) < 0) goto out;
        goto relay;
    }
    /* Greeting: VER NMETHODS METHODS... ; offer exactly what the inbound wants (0 or 2). */
    if (read_full(c, h, 2) || h[0] != 5 || read_full(c, h + 2, h[1])) goto out;
    unsigned char want = l->auth ? 2 : 0, chosen = 0xFF;
    for (int i = 0; i < h[1]; i++)
        if (h[2 + i] == want) chosen = want;
    unsigned char sel[2] = { 5, chosen };
    if (write_full(c, sel, 2) || chosen == 0xFF) goto out;

    if (chosen == 2) {          /* RFC 1929 username/password */
        char user[256], pass[256];
        unsigned char ulen, plen;
        if (read_full(c, h, 2) || h[0] != 1) goto out;
        ulen = h[1];
        if (read_full(c, user, ulen) || read_full(c, &plen, 1) || read_full(c, pass, plen)) goto out;
        user[ulen] = 0;
        pass[plen] = 0;
        int ok = 0;
        for (int i = 0; i < l->naccounts; i++)
            if (!strcmp(user, l->user[i]) && !strcmp(pass, l->pass[i])) ok = 1;
        unsigned char st[2] = { 1, ok ? 0 : 1 };
        if (write_full(c, st, 2) || !ok) goto out;
    }

    /* Request: VER CMD RSV ATYP DST.ADDR DST.PORT */
    if (read_full(c, h, 4) || h[0] != 5) goto out;
    if (h[1] != 1) { socks_reply(c, 7); goto out; }       /* CONNECT only */
    char host[300];
    unsigned char pb[2];
    if (h[3] == 1) {
        unsigned char a4[4];
        if (read_full(c, a4, 4)) goto out;
        inet_ntop(AF_INET, a4, host, sizeof host);
    } else if (h[3] == 4) {
        unsigned char a6[16];
        if (read_full(c, a6, 16)) goto out;
        inet_ntop(AF_INET6, a6, host, sizeof host);
    } else if (h[3] == 3) {
        unsigned char dl;
        if (read_full(c, &dl, 1) || read_full(c, host, dl)) goto out;
        host[dl] = 0;
    } else {
        socks_reply(c, 8);
        goto out;
    }
    if (read_full(c, pb, 2)) goto out;
    int gai = 0;
    t = dial(host, pb[0] << 8 | pb[1], 10000, &gai);
    if (t < 0) { socks_reply(c, gai ? 4 : errno_to_socks(errno)); goto out; }
    tslot = conn_register(t);
    if (socks_reply(c, 0)) goto out;
relay:;
    struct timeval none = { 0, 0 };
    setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof none);
    int one = 1;
    setsockopt(c, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    setsockopt(t, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    relay(c, t, l);
out:
    if (t >= 0) conn_close(t, tslot);
    conn_close(c, cslot);
    listener_unref(l);
    return NULL;
}

static void *accept_loop(void *arg) {
    listener *l = arg;
    for (;;) {
        int c = accept4(l->fd, NULL, NULL, SOCK_CLOEXEC);
        if (c < 0) {
            if (__atomic_load_n(&l->stopping, __ATOMIC_ACQUIRE)) break;
            if (errno == EINTR || errno == ECONNABORTED) continue;
            if (errno == EMFILE || errno == ENFILE || errno == ENOBUFS || errno == ENOMEM) {
                usleep(100000);
                continue;
            }
            break;
        }
        conn_arg *a = malloc(sizeof *a);
        pthread_t th;
        pthread_attr_t at;
        if (!a) { close(c); continue; }
        a->fd = c;
        a->l = l;
        __atomic_add_fetch(&l->refs, 1, __ATOMIC_ACQ_REL);
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&th, &at, socks_conn, a)) {
            close(c);
            free(a);
            listener_unref(l);
        }
        pthread_attr_destroy(&at);
    }
    return NULL;
}

/* Caller holds g_mu. Closes every listener (ports are free on return) and drops connections. */
static void stop_locked(void) {
    for (int i = 0; i < g_nlisteners; i++) {
        listener *l = g_listeners[i];
        __atomic_store_n(&l->stopping, 1, __ATOMIC_RELEASE);
        shutdown(l->fd, SHUT_RDWR);   /* wakes accept() */
    }
    for (int i = 0; i < g_nlisteners; i++) {
        listener *l = g_listeners[i];
        pthread_join(l->thread, NULL);   /* the accept thread never takes g_mu */
        close(l->fd);
        listener_unref(l);
        g_listeners[i] = NULL;
    }
    g_nlisteners = 0;
    conns_shutdown_locked();
    g_running = 0;
}

/* Caller holds g_mu. Opens 127.0.0.1:<port> for one socks/mixed inbound. */
static char *add_listener_locked(const jv *inbound) {
    int port = jint(jget(inbound, "port"), 0);
    if (port <= 0 || port > 65535) return textf("socks inbound \"%s\": invalid port", jstr(jget(inbound, "tag")) ?: "");
    if (g_nlisteners == MAX_LISTENERS) return textf("too many socks inbounds");
    listener *l = calloc(1, sizeof *l);
    if (!l) return textf("out of memory");
    l->port = port;
    l->refs = 1;
    snprintf(l->tag, sizeof l->tag, "%s", jstr(jget(inbound, "tag")) ?: "");
    const jv *settings = jget(inbound, "settings");
    const char *auth = jstr(jget(settings, "auth"));
    l->auth = auth && !strcmp(auth, "password");
    l->mixed = !strcmp(jstr(jget(inbound, "protocol")), "mixed");
    const jv *accounts = jget(settings, "accounts");
    for (int i = 0; l->auth && i < MAX_ACCOUNTS && jat(accounts, i); i++) {
        snprintf(l->user[l->naccounts], 256, "%s", jstr(jget(jat(accounts, i), "user")) ?: "");
        snprintf(l->pass[l->naccounts], 256, "%s", jstr(jget(jat(accounts, i), "pass")) ?: "");
        l->naccounts++;
    }

    struct sockaddr_in sa;
    memset(&sa, 0, sizeof sa);
    sa.sin_family = AF_INET;
    sa.sin_port = htons(port);
    sa.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int one = 1;
    l->fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (l->fd < 0) { free(l); return textf("socket: %s", strerror(errno)); }
    setsockopt(l->fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (bind(l->fd, (struct sockaddr *)&sa, sizeof sa) || listen(l->fd, 128)) {
        char *e = textf("failed to listen on 127.0.0.1:%d: %s", port, strerror(errno));
        close(l->fd);
        free(l);
        return e;
    }
    if (pthread_create(&l->thread, NULL, accept_loop, l)) {
        close(l->fd);
        free(l);
        return textf("cannot start listener thread");
    }
    g_listeners[g_nlisteners++] = l;
    return NULL;
}

/* ------------------------------------------------------------------------------------------ */
/* Exported functions (names and argument types as in core/IncycoreLib.kt)                    */
/* ------------------------------------------------------------------------------------------ */

EXPORT void IncycoreFreeString(char *value) { free(value); }

/* IncyCore.init() refuses a core whose Xray version text lacks "ferrum". */
EXPORT char *IncycoreXrayVersion(void) { return strdup("Xray 0.0.0-ferrum-standin"); }

EXPORT char *IncycoreVersion(void) { return strdup("incycore stand-in 0.1 (SOCKS5 direct relay, no proxy engine)"); }

EXPORT void IncycoreInitMemory(void) {}

/* Geo assets are not read by the stand-in (it does no routing). */
EXPORT void IncycoreSetAssetsPath(const char *path) { (void)path; }

/* NULL = started. Any text = error. A running instance is stopped first. */
EXPORT char *IncycoreXrayStart(const char *configJSON) {
    jv *root = jparse(configJSON);
    if (!root || root->t != J_OBJ) {
        jfree(root);
        return textf("failed to parse config JSON");
    }
    char *err = NULL;
    pthread_mutex_lock(&g_mu);
    if (g_running) stop_locked();
    const jv *inbounds = jget(root, "inbounds");
    for (int i = 0; !err && jat(inbounds, i); i++) {
        const char *proto = jstr(jget(jat(inbounds, i), "protocol"));
        if (proto && (!strcmp(proto, "socks") || !strcmp(proto, "mixed")))
            err = add_listener_locked(jat(inbounds, i));
    }
    if (err) stop_locked();
    else g_running = 1;
    pthread_mutex_unlock(&g_mu);
    jfree(root);
    return err;
}

EXPORT int IncycoreXrayIsRunning(void) {
    pthread_mutex_lock(&g_mu);
    int r = g_running;
    pthread_mutex_unlock(&g_mu);
    return r;
}

EXPORT char *IncycoreXrayStop(void) {
    pthread_mutex_lock(&g_mu);
    if (g_running) stop_locked();
    pthread_mutex_unlock(&g_mu);
    return NULL;
}

/* JSON list of the per-inbound byte counters; NULL when nothing runs. reset != 0 zeroes them. */
EXPORT char *IncycoreXrayQueryStats(int reset) {
    sb s = { 0 };
    pthread_mutex_lock(&g_mu);
    if (!g_running) {
        pthread_mutex_unlock(&g_mu);
        return NULL;
    }
    sbf(&s, "[");
    int first = 1;
    for (int i = 0; i < g_nlisteners; i++) {
        listener *l = g_listeners[i];
        if (!l->tag[0]) continue;   /* like xray, only tagged inbounds have counters */
        int64_t up = reset ? __atomic_exchange_n(&l->up, 0, __ATOMIC_RELAXED) : __atomic_load_n(&l->up, __ATOMIC_RELAXED);
        int64_t down = reset ? __atomic_exchange_n(&l->down, 0, __ATOMIC_RELAXED) : __atomic_load_n(&l->down, __ATOMIC_RELAXED);
        const char *dir[2] = { "uplink", "downlink" };
        int64_t val[2] = { up, down };
        for (int d = 0; d < 2; d++) {
            sbf(&s, first ? "{\"name\":" : ",{\"name\":");
            first = 0;
            sb name = { 0 };
            sbf(&name, "inbound>>>%s>>>traffic>>>%s", l->tag, dir[d]);
            sb_jstr(&s, name.b);
            free(name.b);
            sbf(&s, ",\"value\":%lld}", (long long)val[d]);
        }
    }
    sbf(&s, "]");
    pthread_mutex_unlock(&g_mu);
    return s.b;
}

/* Drops every relayed connection; the listeners stay open. */
EXPORT void IncycoreResetXrayConnections(void) {
    pthread_mutex_lock(&g_mu);
    conns_shutdown_locked();
    pthread_mutex_unlock(&g_mu);
}

/* There is no observatory; 0 = nothing re-probed (the caller only logs it). */
EXPORT int IncycoreRefreshBurstObservatory(int clearHistory) {
    (void)clearHistory;
    return 0;
}

/* ---- Ping: time a TCP connect to the first proxy outbound of a config ---- */

/* Endpoint as NetworkProbe.endpointOf reads it: vnext[0], else settings.address/port, else servers[0]. */
static int outbound_endpoint(const jv *root, const char **host, int *port) {
    static const char *protos[] = { "vless", "vmess", "trojan", "shadowsocks", "ss", "socks", "http", NULL };
    const jv *outbounds = jget(root, "outbounds");
    for (int i = 0; jat(outbounds, i); i++) {
        const jv *o = jat(outbounds, i), *st = jget(o, "settings");
        const char *p = jstr(jget(o, "protocol"));
        int known = 0;
        for (int k = 0; p && protos[k]; k++) known |= !strcmp(p, protos[k]);
        if (!known) continue;
        const jv *target = jat(jget(st, "vnext"), 0);
        if (!target) target = jget(st, "address") ? st : jat(jget(st, "servers"), 0);
        *host = jstr(jget(target, "address"));
        *port = jint(jget(target, "port"), 0);
        if (*host && *port > 0) return 0;
    }
    return -1;
}

/* timeout: seconds (values of 1000 and more are taken as milliseconds). */
static int timeout_ms(int timeout) {
    if (timeout <= 0) return 5000;
    return timeout >= 1000 ? timeout : timeout * 1000;
}

static int64_t tcp_ping(const char *host, int port, int tmo) {
    int gai;
    int64_t start = now_ms();
    int fd = dial(host, port, tmo, &gai);
    if (fd < 0) return -1;
    close(fd);
    int64_t ms = now_ms() - start;
    return ms > 0 ? ms : 1;
}

/* *delayOut = connect time in ms, or -1. NULL = measured; text = why not. */
EXPORT char *IncycorePingConfig(const char *configJSON, int timeout, const char *testURL,
                                const char *proxyAddr, int64_t *delayOut) {
    (void)testURL;
    (void)proxyAddr;
    if (delayOut) *delayOut = -1;
    jv *root = jparse(configJSON);
    const char *host;
    int port;
    if (!root || outbound_endpoint(root, &host, &port)) {
        jfree(root);
        return textf("error: no proxy outbound in config");
    }
    int64_t ms = tcp_ping(host, port, timeout_ms(timeout));
    char *err = ms < 0 ? textf("error: connect %s:%d: %s", host, port, strerror(errno)) : NULL;
    if (delayOut) *delayOut = ms;
    jfree(root);
    return err;
}

/* configsJSON: JSON array of configs. Reply: JSON array of delays (ms, -1 = failed), same order. */
EXPORT char *IncycorePingConfigs(const char *configsJSON, int timeout, const char *testURL) {
    (void)testURL;
    jv *root = jparse(configsJSON);
    if (!root || root->t != J_ARR) {
        jfree(root);
        return textf("error: configs must be a JSON array");
    }
    sb s = { 0 };
    sbf(&s, "[");
    for (int i = 0; i < root->n; i++) {
        const char *host;
        int port;
        int64_t ms = outbound_endpoint(root->v[i], &host, &port) ? -1 : tcp_ping(host, port, timeout_ms(timeout));
        sbf(&s, i ? ",%lld" : "%lld", (long long)ms);
    }
    sbf(&s, "]");
    jfree(root);
    return s.b;
}

/* ---- SSTP / OpenConnect / AmneziaWG: answers only, no tunnel ---- */

static int g_auth_seq;

/* Checks the standalone config JSON has a server; returns an "error:" text or NULL. */
static char *check_server(const char *config) {
    jv *root = jparse(config);
    const char *server = jstr(jget(root, "server"));
    char *err = server && *server ? NULL : textf("error: server is required");
    jfree(root);
    return err;
}

EXPORT char *IncycoreSSTPStart(int tunFd, const char *config) {
    (void)tunFd;
    char *err = check_server(config);
    if (err) return err;
    /* Empty splitInclude = full tunnel; DNS for SSTP comes from the app's own config. */
    return strdup("{\"address\":\"10.99.0.2\",\"prefixLength\":24,\"splitInclude\":\"\"}");
}

EXPORT char *IncycoreSSTPStop(void) {
    return NULL;
}

EXPORT void IncycoreSSTPGetStats(int64_t *txBytes, int64_t *rxBytes) {
    if (txBytes) *txBytes = 0;
    if (rxBytes) *rxBytes = 0;
}

EXPORT char *IncycoreOpenConnectStartWithToken(int tunFd, const char *config, const char *token) {
    (void)tunFd;
    (void)token;
    char *err = check_server(config);
    if (err) return err;
    return strdup("{\"address\":\"10.99.1.2\",\"netmask\":\"255.255.255.0\",\"splitInclude\":\"\",\"dns\":\"\"}");
}

EXPORT char *IncycoreOpenConnectStart(int tunFd, const char *config) {
    return IncycoreOpenConnectStartWithToken(tunFd, config, NULL);
}

EXPORT char *IncycoreOpenConnectStop(void) {
    return NULL;
}

EXPORT void IncycoreOpenConnectGetStats(int64_t *txBytes, int64_t *rxBytes) {
    if (txBytes) *txBytes = 0;
    if (rxBytes) *rxBytes = 0;
}

/*
 * Interactive auth: a config with a password finishes at once ({"token"}); otherwise one round
 * asks for the password ({"sessionId","message","fields"}) and SubmitAuth then gives the token.
 */
EXPORT char *IncycoreOpenConnectBeginAuth(const char *config) {
    char *err = check_server(config);
    if (err) return err;
    jv *root = jparse(config);
    const char *pw = jstr(jget(root, "password"));
    int done = pw && *pw;
    jfree(root);
    int seq = __atomic_add_fetch(&g_auth_seq, 1, __ATOMIC_RELAXED);
    if (done) return textf("{\"token\":\"standin-token-%d\"}", seq);
    return textf("{\"sessionId\":\"standin-%d\",\"message\":\"Password\","
                  "\"fields\":[{\"name\":\"password\",\"label\":\"Password\",\"secret\":true}]}", seq);
}

EXPORT char *IncycoreOpenConnectSubmitAuth(const char *sessionID, const char *answers) {
    (void)answers;
    if (!sessionID || strncmp(sessionID, "standin-", 8)) return textf("error: unknown auth session");
    return textf("{\"token\":\"standin-token-%s\"}", sessionID + 8);
}

EXPORT void IncycoreOpenConnectCancelAuth(const char *sessionID) { (void)sessionID; }

/* Anything not starting with "error:" counts as started. */
EXPORT char *IncycoreAmneziaWGStart(int tunFd, const char *config) {
    (void)tunFd;
    if (!config || !strstr(config, "[Interface]")) return textf("error: no [Interface] section");
    return NULL;
}

EXPORT char *IncycoreAmneziaWGStop(void) {
    return NULL;
}

EXPORT void IncycoreAmneziaWGGetStats(int64_t *txBytes, int64_t *rxBytes, int64_t *lastHandshakeSec) {
    if (txBytes) *txBytes = 0;
    if (rxBytes) *rxBytes = 0;
    if (lastHandshakeSec) *lastHandshakeSec = 0;
}
