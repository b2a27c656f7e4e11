/*
 * hexcore: file access of one hex editor tab (hexeditor/HexValsEdit.java).
 * argv[1] requests from Java, argv[2] replies to Java, argv[3] stop byte of a search.
 * Overwrites stay in memory as pending edits until SAVE; size-changing edits go to the
 * file at once. Every edit is kept in a history for undo; bytes an edit destroys on disk
 * are saved in an unlinked journal file next to the FIFOs.
 */
#define _FILE_OFFSET_BITS 64
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define CH (1 << 20)
#define NOT_OPENED (-1002)

enum { T_EDIT, T_LENGTH, T_DELETE, T_INSERT };

struct op {
	int type, join, disk;      /* join: undo together with the op before; disk: on the file */
	int64_t pos, len, oldsize; /* range, file size before the op */
	int64_t joff, jlen;        /* old bytes saved in the journal */
	unsigned char *data;       /* new bytes of an overwrite not yet on disk */
};

static int ifd, ofd, sfd, jfd, fd = -1;
static int64_t jend;
static struct op *ops;
static int nops, cap;
static unsigned char buf[CH];

/* pipe input; Java closing the request FIFO ends the core */
static void in(void *p, int64_t n)
{
	for (ssize_t r; n > 0; p = (char *)p + r, n -= r)
		if ((r = read(ifd, p, n)) <= 0)
			exit(0);
}

static void out(const void *p, int64_t n)
{
	for (ssize_t r; n > 0; p = (const char *)p + r, n -= r)
		if ((r = write(ofd, p, n)) <= 0)
			exit(0);
}

/* little-endian numbers of n bytes */
static int64_t get(int n)
{
	unsigned char b[8];
	uint64_t v = 0;

	in(b, n);
	while (n--)
		v = v << 8 | b[n];
	return (int64_t)v;
}

static void put(int64_t v, int n)
{
	unsigned char b[8];

	for (int i = 0; i < n; i++)
		b[i] = (uint64_t)v >> 8 * i;
	out(b, n);
}

/* [len:4][bytes] */
static unsigned char *getstr(int64_t *n)
{
	unsigned char *s;

	*n = (int32_t)get(4);
	s = malloc(*n > 0 ? *n : 1);
	in(s, *n);
	return s;
}

static int64_t fsize(void)
{
	struct stat st;

	return fd < 0 || fstat(fd, &st) ? 0 : st.st_size;
}

/* whole pread/pwrite: bytes done (short only at end of file) or -errno */
static int64_t pio(int w, int f, void *p, int64_t n, int64_t off)
{
	int64_t done = 0;
	ssize_t r;

	while (done < n) {
		r = w ? pwrite(f, (char *)p + done, n - done, off + done)
		      : pread(f, (char *)p + done, n - done, off + done);
		if (r < 0)
			return -errno;
		if (r == 0)
			break;
		done += r;
	}
	return done;
}

/* copy n bytes, backwards when moving up inside one file; 0 or -errno */
static int copy(int sf, int64_t s, int df, int64_t d, int64_t n)
{
	int back = sf == df && d > s;

	while (n > 0) {
		int64_t k = n < CH ? n : CH, o = back ? n - k : 0, r;

		r = pio(0, sf, buf, k, s + o);
		if (r == k)
			r = pio(1, df, buf, k, d + o);
		if (r != k)
			return r < 0 ? r : -EIO;
		if (!back) {
			s += k;
			d += k;
		}
		n -= k;
	}
	return 0;
}

/* file bytes as edited: pending overwrites laid over the disk, in order */
static int64_t vread(unsigned char *p, int64_t pos, int64_t n)
{
	int64_t r = pio(0, fd, p, n, pos);

	for (int i = 0; i < nops && r > 0; i++) {
		struct op *o = &ops[i];
		int64_t a = o->pos > pos ? o->pos : pos;
		int64_t b = o->pos + o->len < pos + r ? o->pos + o->len : pos + r;

		if (!o->disk && a < b)
			memcpy(p + a - pos, o->data + a - o->pos, b - a);
	}
	return r;
}

/* put op o on the file, saving the bytes it destroys in the journal */
static int apply(struct op *o)
{
	int64_t size = fsize(), r;

	o->oldsize = size;
	o->joff = jend;
	if (o->type == T_EDIT)
		o->jlen = size - o->pos < 0 ? 0 : size - o->pos < o->len ? size - o->pos : o->len;
	else if (o->type == T_LENGTH)
		o->jlen = size > o->pos ? size - o->pos : 0;
	else
		o->jlen = o->type == T_DELETE ? o->len : 0;
	if ((r = copy(fd, o->pos, jfd, jend, o->jlen)))
		return r;
	if (o->type == T_INSERT)
		r = copy(fd, o->pos, fd, o->pos + o->len, size - o->pos);
	if (!r && (o->type == T_EDIT || o->type == T_INSERT)) {
		r = pio(1, fd, o->data, o->len, o->pos);
		r = r == o->len ? 0 : r < 0 ? r : -EIO;
	}
	if (o->type == T_DELETE)
		r = copy(fd, o->pos + o->len, fd, o->pos, size - o->pos - o->len);
	if (!r && o->type == T_DELETE && ftruncate(fd, size - o->len))
		r = -errno;
	if (o->type == T_LENGTH && ftruncate(fd, o->pos))
		r = -errno;
	if (r)
		return r;
	jend += o->jlen;
	o->disk = 1;
	free(o->data);
	o->data = NULL;
	return 0;
}

static int undo(struct op *o)
{
	int64_t r = 0;

	if (!o->disk) {
		free(o->data);
		return 0;
	}
	if (o->type == T_INSERT)
		r = copy(fd, o->pos + o->len, fd, o->pos, fsize() - o->pos - o->len);
	if (o->type == T_DELETE)
		r = copy(fd, o->pos, fd, o->pos + o->len, fsize() - o->pos);
	if (!r)
		r = copy(jfd, o->joff, fd, o->pos, o->jlen);
	if (!r && ftruncate(fd, o->oldsize))
		r = -errno;
	if (!r)
		jend = o->joff;
	return r;
}

/* write the pending overwrites to the file; they stay undoable until CLEAR */
static int flush(void)
{
	int r;

	for (int i = 0; i < nops; i++)
		if (!ops[i].disk && (r = apply(&ops[i])))
			return r;
	return 0;
}

static int open_file(void)
{
	int64_t n;
	char *p = (char *)getstr(&n);
	int r = 0;

	p = realloc(p, n + 1);
	p[n] = 0;
	fd = open(p, O_RDWR);
	if (fd < 0 && (errno == EACCES || errno == EROFS || errno == EPERM || errno == ETXTBSY)) {
		fd = open(p, O_RDONLY);
		r = 1;
	}
	if (fd < 0)
		r = -errno;
	free(p);
	return r;
}

/* text number in radix, fitting bytes bytes as unsigned or signed; 0, -EINVAL or -ERANGE */
static int num(const unsigned char *s, int64_t n, int radix, int bytes, uint64_t *v)
{
	uint64_t m = 0, lim = bytes >= 8 ? UINT64_MAX : ((uint64_t)1 << 8 * bytes) - 1;
	int neg = n > 0 && s[0] == '-', i = n > 0 && (s[0] == '-' || s[0] == '+');

	if (bytes < 1 || bytes > 8 || radix < 2 || radix > 36 || i >= n)
		return -EINVAL;
	for (; i < n; i++) {
		int c = s[i], d = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'z' ? c - 'a' + 10
			: c >= 'A' && c <= 'Z' ? c - 'A' + 10 : 99;

		if (d >= radix)
			return -EINVAL;
		if (m > (UINT64_MAX - d) / radix)
			return -ERANGE;
		m = m * radix + d;
	}
	if (neg ? m > lim / 2 + 1 : m > lim)
		return -ERANGE;
	*v = (neg ? -m : m) & lim;
	return 0;
}

/* first match (data & mask == pattern & mask) lying in [lo, hi), from the searched end */
static int64_t scan(const unsigned char *pat, const unsigned char *msk, int64_t m,
		    int64_t lo, int64_t hi, int back)
{
	unsigned char *b, c;
	int64_t res = -1, a, z, ps, pe, i, j, n;

	if (hi > fsize())
		hi = fsize();
	if (lo < 0)
		lo = 0;
	if (m <= 0 || hi - lo < m)
		return -1;
	while (read(sfd, &c, 1) > 0)
		; /* a stop byte left over from an earlier search */
	b = malloc(CH + m);
	/* match starts in [a, z], taken CH at a time */
	for (a = lo, z = hi - m; a <= z && res == -1; back ? (z = ps - 1) : (a = pe + 1)) {
		ps = back ? (z - CH + 1 > a ? z - CH + 1 : a) : a;
		pe = back ? z : (a + CH - 1 < z ? a + CH - 1 : z);
		if (read(sfd, &c, 1) == 1 && c == 1) {
			res = -EINTR;
			break;
		}
		if ((n = vread(b, ps, pe - ps + m)) < pe - ps + m) {
			res = n < 0 ? n : -EIO;
			break;
		}
		for (i = back ? pe - ps : 0; i >= 0 && i <= pe - ps; i += back ? -1 : 1) {
			for (j = 0; j < m && !((b[i + j] ^ pat[j]) & msk[j]); j++)
				;
			if (j == m) {
				res = ps + i;
				break;
			}
		}
	}
	free(b);
	return res;
}

/* OP_SEARCH: [kind:1][back:1][start:8][end:8] + kind fields; match offset, -1 or -errno */
static int64_t search(void)
{
	int kind = get(1), back = get(1);
	int64_t start = get(8), end = get(8), m = 0, m2, r = 0;
	uint64_t v = 0, mk = UINT64_MAX;
	unsigned char vb[8], mb[8], *pat = vb, *msk = mb, *s;

	if (kind == 0) { /* [val:8][mask:8][count:4] */
		v = get(8);
		mk = get(8);
		m = (int32_t)get(4);
	} else if (kind == 1) { /* [count:4][len:4][hex digits][len:4][mask digits] */
		m = (int32_t)get(4);
		s = getstr(&m2);
		r = num(s, m2, 16, m, &v);
		free(s);
		s = getstr(&m2);
		if (!r)
			r = num(s, m2, 16, 8, &mk);
		free(s);
	} else if (kind == 2) { /* [val:8][size:4] */
		v = get(8);
		m = (int32_t)get(4);
	} else if (kind == 3) { /* [size:4][radix:4][len:4][digits] */
		m = (int32_t)get(4);
		r = (int32_t)get(4);
		s = getstr(&m2);
		r = num(s, m2, r, m, &v);
		free(s);
	} else if (kind == 4 || kind == 5) { /* [len:4][bytes], then [len:4][mask] for 5 */
		pat = getstr(&m);
		msk = kind == 5 ? getstr(&m2) : malloc(m > 0 ? m : 1);
		if (kind == 4)
			memset(msk, 0xff, m > 0 ? m : 0);
		else if (m2 != m)
			r = -EINVAL;
	} else
		r = -EINVAL;
	if (kind < 4 && !r && (m < 1 || m > 8))
		r = -EINVAL;
	for (int i = 0; kind < 4 && i < 8; i++) {
		vb[i] = v >> 8 * i;
		mb[i] = mk >> 8 * i;
	}
	if (!r)
		r = fd < 0 ? NOT_OPENED : scan(pat, msk, m, start, end, back);
	if (kind == 4 || kind == 5) {
		free(pat);
		free(msk);
	}
	return r;
}

/* OP_EDIT: [sub:1] + sub fields; status */
static int64_t edit(void)
{
	int sub = get(1), k = 0;
	struct op o = {0};
	int64_t r = 0;

	if (sub == 0 || sub == 3) { /* overwrite, insert: [pos:8][n:4][bytes] */
		o.type = sub ? T_INSERT : T_EDIT;
		o.pos = get(8);
		o.data = getstr(&o.len);
	} else if (sub == 1) { /* length: [newlen:8] */
		o.type = T_LENGTH;
		o.pos = get(8);
	} else if (sub == 2) { /* delete: [start:8][end:8], end inclusive */
		o.type = T_DELETE;
		o.pos = get(8);
		o.len = get(8);
		if (o.len >= fsize())
			o.len = fsize() - 1;
		o.len -= o.pos - 1;
	} else if (sub == 4) /* set count: [n:4] */
		k = (int32_t)get(4);
	if (fd < 0) {
		free(o.data);
		return NOT_OPENED;
	}
	switch (sub) {
	case 0: case 1: case 2: case 3:
		if (o.pos < 0 || o.len < 0)
			r = -EINVAL;
		else if (sub == 0 && o.pos + o.len <= fsize())
			r = 0; /* pending overwrite */
		else if (!(r = flush()))
			r = apply(&o);
		if (r) {
			free(o.data);
			return r;
		}
		if (nops == cap)
			ops = realloc(ops, (cap = cap ? 2 * cap : 64) * sizeof *ops);
		ops[nops++] = o;
		return sub == 0 ? o.len : 0;
	case 4: /* the last k ops become one undo step */
		for (int i = nops - k + 1 > 1 ? nops - k + 1 : 1; i < nops; i++)
			ops[i].join = 1;
		return 0;
	case 5: /* go back: undo one step */
		do {
			if (!nops)
				break;
			k = ops[nops - 1].join;
			if ((r = undo(&ops[nops - 1])))
				break;
			nops--;
		} while (k);
		break;
	case 6: /* clear: forget the history of what is on disk */
		for (k = 0; k < nops && ops[k].disk; k++)
			;
		if (k)
			memmove(ops, ops + k, (nops - k) * sizeof *ops);
		if ((nops -= k))
			ops[0].join = 0;
		jend = 0;
		break;
	case 7: /* restore: undo everything since open or the last clear */
		while (nops && !(r = undo(&ops[nops - 1])))
			nops--;
		break;
	case 8: /* is rewrited: changes on disk or pending, so closing asks Save/Restore */
		return nops > 0;
	default:
		return -EINVAL;
	}
	(void)!ftruncate(jfd, jend); /* give back journal space */
	return r;
}

int main(int argc, char **argv)
{
	char j[4096];
	int64_t pos, n;
	unsigned char *b;

	if (argc < 4)
		return 1;
	/* the order Java opens its ends in: replies, requests, stop */
	if ((ofd = open(argv[2], O_WRONLY)) < 0 || (ifd = open(argv[1], O_RDONLY)) < 0
	    || (sfd = open(argv[3], O_RDONLY)) < 0)
		return 1;
	fcntl(sfd, F_SETFL, O_NONBLOCK);
	snprintf(j, sizeof j, "%s.undo", argv[1]);
	jfd = open(j, O_RDWR | O_CREAT | O_TRUNC, 0600);
	unlink(j);
	for (;;) {
		switch (get(1)) {
		case 0: /* open: [len:4][path]; 0 read-write, 1 read-only, -errno */
			put(open_file(), 4);
			break;
		case 1: /* size */
			put(fsize(), 8);
			break;
		case 2: /* read: [pos:8][count:4]; [n:4] + n bytes */
			pos = get(8);
			n = (int32_t)get(4);
			b = malloc(n > 0 ? n : 1);
			n = fd < 0 ? NOT_OPENED : pos < 0 || n < 0 ? -EINVAL : vread(b, pos, n);
			put(n, 4);
			if (n > 0)
				out(b, n);
			free(b);
			break;
		case 3: /* save */
			put(fd < 0 ? NOT_OPENED : flush(), 4);
			break;
		case 4:
			put(search(), 8);
			break;
		case 5:
			put(edit(), 4);
			break;
		}
	}
}
