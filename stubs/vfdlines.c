/*
 * Stand-in for the display's modem lines; it is not a device driver.
 *
 * A pseudo-terminal has no DSR, CTS or CD line, so TIOCMGET fails on it and jssc reads an
 * undefined line state. Loaded with LD_PRELOAD into the JVM that runs the service, this library
 * answers a failed TIOCMGET with DSR, CTS and CD high, or low while the file named by the
 * environment variable VFD_LINES holds "0" (the stand-in display writes it, see vfd_display.py).
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdlib.h>
#include <sys/ioctl.h>
#include <unistd.h>

int ioctl(int fd, unsigned long request, ...)
{
    static int (*real_ioctl)(int, unsigned long, ...);
    va_list ap;
    void *arg;
    int rc;

    va_start(ap, request);
    arg = va_arg(ap, void *);
    va_end(ap);
    if (real_ioctl == NULL)
        real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
    rc = real_ioctl(fd, request, arg);
    if (rc < 0 && request == TIOCMGET && arg != NULL) {
        const char *path = getenv("VFD_LINES");
        char state = '1';
        int lines = path == NULL ? -1 : open(path, O_RDONLY);
        if (lines >= 0) {
            if (read(lines, &state, 1) != 1)
                state = '1';
            close(lines);
        }
        *(int *) arg = state == '0' ? 0 : (TIOCM_DSR | TIOCM_CTS | TIOCM_CD);
        rc = 0;
    }
    return rc;
}
