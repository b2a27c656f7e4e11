/* libmkfifo.so <path>: make a FIFO, print 0 or the errno on the first line (FifoFile.java) */
#include <errno.h>
#include <stdio.h>
#include <sys/stat.h>
#include <unistd.h>

int main(int argc, char **argv)
{
	struct stat st;

	/* names restart with each process: a FIFO there was left by one that ended with tabs open */
	if (argc > 1 && !lstat(argv[1], &st) && S_ISFIFO(st.st_mode))
		unlink(argv[1]);
	printf("%d\n", argc < 2 ? EINVAL : mkfifo(argv[1], 0600) ? errno : 0);
	return 0;
}
