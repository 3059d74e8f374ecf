/*
 * STAND-IN for the worker binary "incy-worker" (bin/incy-worker), found by
 * platform.WorkerBinaryLocator in AppPaths.binDir. The real worker is a proxy engine process that
 * is not part of this repository; this plain stand-in is written from its callers:
 *
 *  - `incy-worker --identify`  (platform/FerrumVerifier.kt): exits 0 after printing a line that
 *    starts with "INCY-WORKER/1 Ferrum".
 *  - `incy-worker --worker-v1` (util/NetworkProbe.kt): reads the probe config JSON on stdin and
 *    serves its SOCKS inbound on 127.0.0.1:<port>, relaying directly, until it is killed. The
 *    SOCKS server is the one in incycore.c (linked in), so it behaves like the library stand-in.
 *    The stand-in root helper (incy-helper-linux.sh) starts it the same way for TUN mode.
 * XRAY_LOCATION_ASSET (geo files) is not used: the stand-in does no routing.
 */
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

char *IncycoreXrayStart(const char *configJSON);

int main(int argc, char **argv) {
    if (argc > 1 && !strcmp(argv[1], "--identify")) {
        printf("INCY-WORKER/1 Ferrum stand-in\n");
        return 0;
    }
    if (argc > 1 && !strcmp(argv[1], "--worker-v1")) {
        size_t cap = 65536, len = 0, n;
        char *cfg = malloc(cap);
        while (cfg && (n = fread(cfg + len, 1, cap - len - 1, stdin)) > 0) {
            len += n;
            if (len + 1 == cap) cfg = realloc(cfg, cap *= 2);
        }
        if (!cfg) return 1;
        cfg[len] = 0;
        signal(SIGPIPE, SIG_IGN);
        char *err = IncycoreXrayStart(cfg);
        free(cfg);
        if (err) {
            fprintf(stderr, "incy-worker stand-in: %s\n", err);
            return 1;
        }
        printf("incy-worker stand-in: SOCKS5 inbound(s) open, relaying directly\n");
        fflush(stdout);
        for (;;) pause();
    }
    fprintf(stderr, "usage: %s --identify | --worker-v1 < config.json\n", argv[0]);
    return 2;
}
