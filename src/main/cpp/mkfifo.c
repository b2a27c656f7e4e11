/* libmkfifo.so <path>: make a FIFO, print 0 or the errno on the first line (FifoFile.java) */
#include <errno.h>
#include <stdio.h>
#include <sys/stat.h>

int main(int argc, char **argv)
{
	printf("%d\n", argc < 2 ? EINVAL : mkfifo(argv[1], 0600) ? errno : 0);
	return 0;
}
