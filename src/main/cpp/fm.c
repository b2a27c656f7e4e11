/*
 * libfm.so <port>: file operations for FileManager.nativeFm.
 * TCP 127.0.0.1:<port> brings [cmd:4], then for 5/6 [len:4][path],
 * else [n:4], n x [len:4][path], [len:4][arg].
 * cmd 1 delete, 2 copy into arg, 3 move into arg, 4 rename the first path to arg,
 * 5 new file, 6 new directory.
 * Reports go by UDP to 127.0.0.1:5010: hex fields joined by \003, one extra byte
 * (Java drops it), NUL, padded to 1024 bytes:
 *   0 id check pos max state text      progress (check 1 running, 0 finished; state 1 paused)
 *   1 id message neg neutral pos box   question; answer "<id> <box> <button>" on UDP 5011
 *   2 id text                          error
 * id = our pid; libkill.so sends SIGUSR1 (pause), SIGUSR2 (resume), SIGTERM (stop).
 */
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <signal.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define S "\003"

typedef int fn(const char *, const char *);

static volatile sig_atomic_t paused, stopped;
static int op, us, all;
static unsigned id;
static long long done, total, last;
static char text[512];
static struct sockaddr_in to;
static const char *verb[] = {"", "Delete", "Copy", "Move", "Rename", "Create", "Create"};

static void on(int s)
{
	if (s == SIGUSR1)
		paused = 1;
	else if (s == SIGUSR2)
		paused = 0;
	else
		stopped = 1;
}

static void msg(const char *f, ...)
{
	char b[1024] = {0};
	va_list v;
	int n;

	va_start(v, f);
	n = vsnprintf(b, sizeof b - 2, f, v);
	va_end(v);
	if (n > (int)sizeof b - 3)
		n = sizeof b - 3;
	b[n] = '\003';	/* the byte Java drops before the NUL */
	sendto(us, b, sizeof b, 0, (struct sockaddr *)&to, sizeof to);
}

static long long ms(void)
{
	struct timespec t;

	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* progress in 1/1000 (Java parses pos and max as int) */
static unsigned pos(void)
{
	return done >= total ? 1000 : done * 1000 / total;
}

/* send progress, at most every 200 ms unless now */
static void prog(int now)
{
	if (!now && ms() - last < 200)
		return;
	last = ms();
	msg("0" S "%x" S "1" S "%x" S "%x" S "%x" S "%s", id, pos(), 1000, paused, text);
}

static const char *base(const char *p)
{
	const char *s = strrchr(p, '/');

	return s ? s + 1 : p;
}

static void at(const char *p)
{
	snprintf(text, sizeof text, "%s %s", verb[op], base(p));
	prog(0);
}

static int fail(const char *p)
{
	if (!stopped)
		msg("2" S "%x" S "%s failed: %s\n%s", id, verb[op], p, strerror(errno));
	return -1;
}

static char *join(const char *a, const char *b)
{
	char *p = malloc(strlen(a) + strlen(b) + 2);

	sprintf(p, "%s/%s", a, b);
	return p;
}

/* wait while paused; nonzero once stopped */
static int halt(void)
{
	sigset_t s, old;

	if (paused && !stopped) {
		sigemptyset(&s);
		sigaddset(&s, SIGUSR2);
		sigaddset(&s, SIGTERM);
		sigprocmask(SIG_BLOCK, &s, &old);
		prog(1);
		while (paused && !stopped)
			sigsuspend(&old);
		sigprocmask(SIG_SETMASK, &old, NULL);
		prog(1);
	}
	return stopped;
}

static fn add;

/* run f on each entry of directory s, with the same name under d if d is given */
static int each(const char *s, const char *d, fn *f)
{
	DIR *dp = opendir(s);
	struct dirent *e;
	char *a, *b;
	int r = 0;

	if (!dp)
		return f == add ? 0 : fail(s);
	while (!stopped && (e = readdir(dp))) {
		if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, ".."))
			continue;
		a = join(s, e->d_name);
		b = d ? join(d, e->d_name) : NULL;
		r |= f(a, b);
		free(a);
		free(b);
	}
	closedir(dp);
	return r || stopped ? -1 : 0;
}

/* progress units: 1 per entry, plus the bytes of files unless deleting */
static int add(const char *p, const char *q)
{
	struct stat st;

	if (lstat(p, &st))
		return 0;
	total += 1 + (op != 1 && S_ISREG(st.st_mode) ? st.st_size : 0);
	return S_ISDIR(st.st_mode) ? each(p, q, add) : 0;
}

/* the start of rm, copy and move: stop if asked, stat p and report it as current */
static int enter(const char *p, struct stat *st)
{
	if (halt())
		return -1;
	if (lstat(p, st))
		return fail(p);
	at(p);
	return 0;
}

static int rm(const char *p, const char *q)
{
	struct stat st;

	if (enter(p, &st))
		return -1;
	if (S_ISDIR(st.st_mode)) {
		if (each(p, q, rm))
			return -1;
		if (rmdir(p))
			return fail(p);
	} else if (unlink(p))
		return fail(p);
	done++;
	return 0;
}

/* question 1: buttons 1 Skip, 2 Stop, 3 Overwrite */
static int ask(const char *d)
{
	struct sockaddr_in a = to;
	char b[1025];
	unsigned i, c, k = 1;
	int s = socket(AF_INET, SOCK_DGRAM, 0), n;

	/* 5011 is shared by all libfm.so processes: hold it from before asking until the answer */
	a.sin_port = htons(5011);
	while (!stopped && bind(s, (struct sockaddr *)&a, sizeof a))
		usleep(100000);
	if (!stopped)
		msg("1" S "%x" S "File exists: %s" S "Skip" S "Stop" S "Overwrite" S "Apply to all", id, d);
	while (!stopped) {
		if ((n = recv(s, b, sizeof b - 1, 0)) < 0)
			continue;
		b[n] = 0;
		if (sscanf(b, "%x %x %x", &i, &c, &k) == 3 && i == id)
			break;
	}
	close(s);
	if (k == 2)
		stopped = 1;
	else if (!stopped && c)
		all = k;
	return stopped ? 2 : k;
}

/* target d exists? 0 go on, 1 both are directories (merge), -1 skip */
static int clash(const char *s, const char *d, struct stat *st)
{
	struct stat t;

	if (lstat(d, &t))
		return 0;
	if (t.st_dev == st->st_dev && t.st_ino == st->st_ino) {
		msg("2" S "%x" S "%s failed: %s\nSource and target are the same", id, verb[op], s);
		return -1;
	}
	if (S_ISDIR(st->st_mode) && S_ISDIR(t.st_mode))
		return 1;
	return (all ? all : ask(d)) == 3 && !rm(d, NULL) ? 0 : -1;
}

static int data(const char *s, const char *d, mode_t m)
{
	static char b[65536];
	ssize_t n, k, w = 0;
	int i, o, r = 0;

	if ((i = open(s, O_RDONLY)) < 0)
		return fail(s);
	if ((o = open(d, O_WRONLY | O_CREAT | O_TRUNC, m & 0777)) < 0) {
		close(i);
		return fail(d);
	}
	while (!halt()) {
		if ((n = read(i, b, sizeof b)) <= 0) {
			if (n < 0)
				r = fail(s);
			break;
		}
		for (k = 0; k < n && (w = write(o, b + k, n - k)) >= 0; k += w)
			;
		if (w < 0) {
			r = fail(d);
			break;
		}
		done += n;
		prog(0);
	}
	close(i);
	if (close(o) && !r)
		r = fail(d);
	if (stopped) {
		unlink(d);	/* no half copies */
		r = -1;
	}
	return r;
}

static int copy(const char *s, const char *d)
{
	struct stat st;
	char l[PATH_MAX];
	ssize_t n;
	int r;

	if (enter(s, &st) || (r = clash(s, d, &st)) < 0)
		return -1;
	done++;
	if (S_ISDIR(st.st_mode))
		return !r && mkdir(d, (st.st_mode & 0777) | 0700) ? fail(d) : each(s, d, copy);
	if (S_ISLNK(st.st_mode)) {
		if ((n = readlink(s, l, sizeof l - 1)) < 0)
			return fail(s);
		l[n] = 0;
		return symlink(l, d) ? fail(d) : 0;
	}
	if (!S_ISREG(st.st_mode)) {
		errno = EOPNOTSUPP;
		return fail(s);
	}
	return data(s, d, st.st_mode);
}

/* rename; across devices copy and delete; onto an existing directory merge */
static int move(const char *s, const char *d)
{
	struct stat st;
	long long t;
	int r;

	if (enter(s, &st) || (r = clash(s, d, &st)) < 0)
		return -1;
	if (!r && !rename(s, d)) {
		t = total;
		add(d, NULL);
		done += total - t;
		total = t;
		return 0;
	}
	if (!r && errno != EXDEV)
		return fail(s);
	if (!S_ISDIR(st.st_mode))
		return copy(s, d) ? -1 : unlink(s) ? fail(s) : 0;
	if (!r && mkdir(d, (st.st_mode & 0777) | 0700))
		return fail(d);
	done++;
	return each(s, d, move) ? -1 : rmdir(s) ? fail(s) : 0;
}

/* is d the directory s or inside it? */
static int inside(const char *s, const char *d)
{
	char a[PATH_MAX], b[PATH_MAX];
	struct stat st;
	size_t n;

	if (lstat(s, &st) || !S_ISDIR(st.st_mode) || !realpath(s, a) || !realpath(d, b))
		return 0;
	n = strlen(a);
	return !strncmp(a, b, n) && (b[n] == '/' || !b[n]);
}

static void get(int fd, void *b, int n)
{
	int k;

	for (; n > 0; n -= k, b = (char *)b + k)
		if ((k = read(fd, b, n)) <= 0)
			exit(1);
}

static int num(int fd)
{
	unsigned char b[4];

	get(fd, b, 4);
	return b[0] | b[1] << 8 | b[2] << 16 | (unsigned)b[3] << 24;
}

static char *str(int fd)
{
	int n = num(fd);
	char *s = calloc(n + 1, 1);

	get(fd, s, n);
	return s;
}

int main(int argc, char **argv)
{
	struct sockaddr_in a = {0};
	struct sigaction sa = {0};
	sigset_t none;
	char **p, *arg = "", *d;
	int t, n = 1, i;

	sigemptyset(&none);
	sigprocmask(SIG_SETMASK, &none, NULL);	/* the mask comes from the Java thread */
	sa.sa_handler = on;
	sigaction(SIGTERM, &sa, NULL);	/* no SA_RESTART: a stop ends blocking waits */
	sa.sa_flags = SA_RESTART;
	sigaction(SIGUSR1, &sa, NULL);
	sigaction(SIGUSR2, &sa, NULL);
	if (argc < 2)
		return 1;
	id = getpid();
	to.sin_family = a.sin_family = AF_INET;
	to.sin_addr.s_addr = a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	to.sin_port = htons(5010);
	a.sin_port = htons(atoi(argv[1]));
	us = socket(AF_INET, SOCK_DGRAM, 0);
	if ((t = socket(AF_INET, SOCK_STREAM, 0)) < 0 || connect(t, (struct sockaddr *)&a, sizeof a))
		return 1;
	op = num(t);
	if (op < 1 || op > 6)
		return 1;
	if (op < 5)
		n = num(t);
	p = malloc((n + 1) * sizeof *p);
	for (i = 0; i < n; i++)
		p[i] = str(t);
	if (op < 5)
		arg = str(t);
	close(t);

	last = ms();	/* a quick operation sends only the final message, so no row flashes up */
	if (op <= 3) {
		for (i = 0; i < n; i++)
			add(p[i], NULL);
		for (i = 0; i < n && !stopped; i++) {
			if (op == 1) {
				rm(p[i], NULL);
				continue;
			}
			d = join(arg, base(p[i]));
			if (inside(p[i], arg))
				msg("2" S "%x" S "%s failed: %s\nA folder cannot go into itself", id, verb[op], p[i]);
			else
				(op == 2 ? copy : move)(p[i], d);
			free(d);
		}
	} else if (op == 4 && n > 0) {
		i = base(p[0]) - p[0];
		d = malloc(i + strlen(arg) + 1);
		sprintf(d, "%.*s%s", i, p[0], arg);
		move(p[0], d);
	} else if (op == 5) {
		if ((t = open(p[0], O_WRONLY | O_CREAT | O_EXCL, 0666)) < 0)
			fail(p[0]);
		else
			close(t);
	} else if (op == 6 && mkdir(p[0], 0777))
		fail(p[0]);
	/* check 0: Java removes the row and refreshes every file list */
	msg("0" S "%x" S "0" S "%x" S "%x" S "0" S "%s", id, pos(), 1000, stopped ? "Stopped" : "Done");
	return 0;
}
