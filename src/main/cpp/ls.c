/*
 * libls.so <in fifo> <out fifo> <type_sort> <up_down_sort> (FileManager.nativeFilesList)
 * in:  [len:4][path]
 * out: per entry [len:4][name][type:4][mtime:8], then [0:4], or [-errno:4] alone
 * type 0 dir, 1 file, 2 dir symlink, 3 file symlink.
 * type_sort 0 name, 1 size, 2 date; up_down_sort 0 ascending, 1 descending; directories first.
 */
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

struct ent {
	char *name;
	int type;
	long long size, date;
};

static int key, desc;

static void le(unsigned char *b, long long v, int n)
{
	while (n--) {
		*b++ = v & 0xff;
		v >>= 8;
	}
}

static int get(int fd, void *b, int n)
{
	int k;

	for (; n > 0; n -= k, b = (char *)b + k)
		if ((k = read(fd, b, n)) <= 0)
			return -1;
	return 0;
}

static int cmp(const void *x, const void *y)
{
	const struct ent *a = x, *b = y;
	int r = (a->type & 1) - (b->type & 1);	/* dirs (0, 2) first */

	if (r)
		return r;
	if (key == 1)
		r = (a->size > b->size) - (a->size < b->size);
	else if (key == 2)
		r = (a->date > b->date) - (a->date < b->date);
	if (!r)
		r = strcasecmp(a->name, b->name);
	return desc ? -r : r;
}

int main(int argc, char **argv)
{
	int in, out, len, i, n = 0, cap = 0;
	unsigned char h[4], *b;
	char *path;
	struct ent *e = NULL;
	struct dirent *d;
	struct stat st, t;
	DIR *dir;

	if (argc < 5)
		return 1;
	key = atoi(argv[3]);
	desc = atoi(argv[4]) == 1;
	/* Java opens argv[1] for writing first, then argv[2] for reading */
	if ((in = open(argv[1], O_RDONLY)) < 0 || (out = open(argv[2], O_WRONLY)) < 0 || get(in, h, 4))
		return 1;
	len = h[0] | h[1] << 8 | h[2] << 16 | (unsigned)h[3] << 24;
	if (!(path = calloc(len + 1, 1)) || get(in, path, len))
		return 1;
	if (!(dir = opendir(path))) {
		le(h, -errno, 4);
		write(out, h, 4);
		return 0;
	}
	while ((d = readdir(dir))) {
		if (!strcmp(d->d_name, ".") || !strcmp(d->d_name, "..") ||
		    fstatat(dirfd(dir), d->d_name, &st, AT_SYMLINK_NOFOLLOW))
			continue;
		if (n == cap)
			e = realloc(e, (cap = cap * 2 + 64) * sizeof *e);
		e[n].type = S_ISDIR(st.st_mode) ? 0 : 1;
		if (S_ISLNK(st.st_mode)) {
			e[n].type = 3;	/* a dangling link counts as a file link */
			if (!fstatat(dirfd(dir), d->d_name, &t, 0)) {
				st = t;
				e[n].type = S_ISDIR(t.st_mode) ? 2 : 3;
			}
		}
		e[n].name = strdup(d->d_name);
		e[n].size = st.st_size;
		e[n].date = st.st_mtime;
		n++;
	}
	qsort(e, n, sizeof *e, cmp);
	/* one write per record */
	for (i = 0; i < n; i++) {
		len = strlen(e[i].name);
		b = malloc(len + 16);
		le(b, len, 4);
		memcpy(b + 4, e[i].name, len);
		le(b + 4 + len, e[i].type, 4);
		le(b + 8 + len, e[i].date, 8);
		write(out, b, len + 16);
		free(b);
	}
	le(h, 0, 4);
	write(out, h, 4);
	return 0;
}
