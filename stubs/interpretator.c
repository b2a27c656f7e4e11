/* Stand-in for the app's macro interpreter: it runs only a small subset of the macro
 * language, speaking the request/reply protocol of macro/MacroInterpreter.java.
 * Usage: libinterpretator.so <replies FIFO> <requests FIFO> <script> <classes folder>
 * Subset: one statement a line, ';' starts a comment; var NAME = EXPR, NAME = EXPR,
 * NAME(ARGS) and exit. EXPR: integer, 'string', variable or call, joined by + or -.
 * Each built-in is one request; the end of the script, exit or an error sends request 0. */
#include <ctype.h>
#include <fcntl.h>
#include <setjmp.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct { int str; long long n; char *s; int len; } val;

static int in, out;		/* replies from Java (argv[1]), requests to Java (argv[2]) */
static unsigned char *rq;	/* request being built, sent in one write */
static int rqlen;
static char *p;			/* parse position in the current line */
static int lineno;
static char err[512];
static jmp_buf fail;
static struct { char name[64]; val v; } vars[256];
static int nvars;

static const struct { const char *name; int args, op; } fn[] = {
	{"print", 1, 1}, {"msg", 2, 5}, {"inputStr", 1, 6}, {"select", 2, 3},
	{"__editorFileSize", 0, 10}, {"__editorFileName", 0, 11}, {"__editorFileWrite", 2, 2},
	{"__editorFileRead", 2, 12}, {"__editorFileSearch", 4, 4}, {"__editorChooseFile", 1, 7},
	{"__editorSelStart", 0, 8}, {"__editorSelEnd", 0, 9},
};

static void die(const char *fmt, ...)
{
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(err, sizeof err, fmt, ap);
	va_end(ap);
	longjmp(fail, 1);
}

static void add(const void *b, int n)
{
	rq = realloc(rq, rqlen + n);
	memcpy(rq + rqlen, b, n);
	rqlen += n;
}

/* n bytes of x, little-endian */
static void put(long long x, int n)
{
	unsigned char b[8];
	int i;

	for (i = 0; i < n; i++)
		b[i] = (unsigned long long)x >> 8 * i;
	add(b, n);
}

static void op(int code)
{
	rqlen = 0;
	put(code, 4);
}

static void send(void)
{
	write(out, rq, rqlen);
}

/* Reads exactly n reply bytes; ends the program if Java has gone. */
static void get(void *b, int n)
{
	char *c = b;
	int r;

	while (n > 0) {
		if ((r = read(in, c, n)) <= 0)
			exit(1);
		c += r;
		n -= r;
	}
}

static long long getnum(int n)
{
	unsigned char b[8];
	unsigned long long x = 0;
	int i;

	get(b, n);
	for (i = n - 1; i >= 0; i--)
		x = x << 8 | b[i];
	return n == 4 ? (int32_t)x : (long long)x;
}

static val num(long long n)
{
	val v = {0, n, NULL, 0};
	return v;
}

static val str(char *s, int len)
{
	val v = {1, 0, s, len};
	return v;
}

/* [len:4][bytes] reply; a negative length gives an empty string */
static val getstr(void)
{
	int len = getnum(4);
	char *s;

	if (len < 0)
		len = 0;
	s = malloc(len + 1);
	get(s, len);
	s[len] = 0;
	return str(s, len);
}

static val text(val v)
{
	char b[24];
	int n;

	if (v.str)
		return v;
	n = sprintf(b, "%lld", v.n);
	return str(strdup(b), n);
}

static long long integer(val v)
{
	if (v.str)
		die("integer expected");
	return v.n;
}

static void putstr(val v)
{
	v = text(v);
	put(v.len, 4);
	add(v.s, v.len);
}

static void ws(void)
{
	while (isspace((unsigned char)*p))
		p++;
}

static int end(void)
{
	ws();
	return !*p || *p == ';';
}

static int ident(char *name)
{
	int n = 0;

	ws();
	if (!isalpha((unsigned char)*p) && *p != '_')
		return 0;
	while ((isalnum((unsigned char)*p) || *p == '_') && n < 63)
		name[n++] = *p++;
	name[n] = 0;
	return 1;
}

static val *var(const char *name, int make)
{
	int i;

	for (i = 0; i < nvars; i++)
		if (!strcmp(vars[i].name, name))
			return &vars[i].v;
	if (!make)
		die("unknown variable %s", name);
	if (nvars == 256)
		die("too many variables");
	strcpy(vars[nvars].name, name);
	return &vars[nvars++].v;
}

static val builtin(const char *name, val *a, int n)
{
	val t;
	int i;

	for (i = 0; i < (int)(sizeof fn / sizeof fn[0]) && strcmp(fn[i].name, name); i++)
		;
	if (i == sizeof fn / sizeof fn[0])
		die("unknown function %s", name);
	if (n != fn[i].args)
		die("%s takes %d arguments", name, fn[i].args);
	op(fn[i].op);
	switch (fn[i].op) {
	case 1:
		t = text(a[0]);
		fwrite(t.s, 1, t.len, stdout);
		putchar('\n');
		fflush(stdout);
		putstr(t);
		send();
		break;
	case 5:
		putstr(a[0]);
		putstr(a[1]);
		send();
		break;
	case 6:
	case 7:
		putstr(a[0]);
		send();
		return getstr();
	case 3:
		put(integer(a[0]), 8);
		put(integer(a[1]), 8);
		send();
		break;
	case 8:
	case 9:
	case 10:
		send();
		return num(getnum(8));
	case 11:
		send();
		return getstr();
	case 2:
		put(integer(a[0]), 8);
		putstr(a[1]);
		send();
		return num(getnum(4));
	case 12:
		put(integer(a[0]), 8);
		put(integer(a[1]), 4);
		send();
		return getstr();
	case 4:
		put(integer(a[1]), 8);
		put(integer(a[2]), 8);
		put(integer(a[3]), 4);
		putstr(a[0]);
		send();
		return num(getnum(8));
	}
	return num(0);
}

static val expr(void);

/* p is at '(' */
static val call(const char *name)
{
	val a[4];
	int n = 0;

	p++;
	ws();
	if (*p != ')')
		for (;;) {
			if (n == 4)
				die("too many arguments");
			a[n++] = expr();
			ws();
			if (*p != ',')
				break;
			p++;
		}
	if (*p != ')')
		die("')' expected");
	p++;
	return builtin(name, a, n);
}

static val term(void)
{
	char name[64], *s;

	ws();
	if (isdigit((unsigned char)*p))
		return num(strtoll(p, &p, 10));
	if (*p == '\'') {
		s = ++p;
		while (*p && *p != '\'')
			p++;
		if (!*p)
			die("unterminated string");
		p++;
		return str(strndup(s, p - 1 - s), p - 1 - s);
	}
	if (!ident(name))
		die("cannot read '%s'", p);
	ws();
	if (*p == '(')
		return call(name);
	return *var(name, 0);
}

static val expr(void)
{
	val a = term(), b;
	char o, *s;

	while (ws(), *p == '+' || *p == '-') {
		o = *p++;
		b = term();
		if (!a.str && !b.str) {
			a = num(o == '+' ? a.n + b.n : a.n - b.n);
			continue;
		}
		if (o == '-')
			die("cannot subtract strings");
		a = text(a);
		b = text(b);
		s = malloc(a.len + b.len + 1);
		memcpy(s, a.s, a.len);
		memcpy(s + a.len, b.s, b.len + 1);
		a = str(s, a.len + b.len);
	}
	return a;
}

/* Runs the statement at p; returns 1 on exit. */
static int statement(void)
{
	char name[64];
	int decl;
	val v;

	if (end())
		return 0;
	if (!ident(name))
		die("cannot read '%s'", p);
	if (!strcmp(name, "exit")) {
		if (!end())
			die("unexpected '%s'", p);
		return 1;
	}
	decl = !strcmp(name, "var");
	if (decl && !ident(name))
		die("variable name expected");
	ws();
	if (!decl && *p == '(')
		call(name);
	else if (*p == '=') {
		p++;
		v = expr();
		*var(name, decl) = v;
	} else
		die("cannot read '%s'", p);
	if (!end())
		die("unexpected '%s'", p);
	return 0;
}

/* To standard output and as request 1 */
static void report(const char *msg)
{
	printf("%s\n", msg);
	fflush(stdout);
	op(1);
	put(strlen(msg), 4);
	add(msg, strlen(msg));
	send();
}

int main(int argc, char **argv)
{
	static char *line;
	static size_t cap;
	static FILE *f;
	char msg[600];

	in = open(argv[1], O_RDONLY);
	out = open(argv[2], O_WRONLY);
	if (!(f = fopen(argv[3], "r"))) {
		snprintf(msg, sizeof msg, "cannot open %s", argv[3]);
		report(msg);
	} else if (setjmp(fail)) {
		snprintf(msg, sizeof msg, "line %d: %s", lineno, err);
		report(msg);
	} else
		while (getline(&line, &cap, f) > 0) {
			lineno++;
			line[strcspn(line, "\r\n")] = 0;
			p = line;
			if (statement())
				break;
		}
	op(0);
	send();
	return 0;
}
