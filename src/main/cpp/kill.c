/* libkill.so <n> <id>: pause (16), resume (17) or stop (2) the libfm.so process <id> (FileProgressDialog.java) */
#include <signal.h>
#include <stdlib.h>

int main(int argc, char **argv)
{
	int n, pid, sig;

	if (argc < 3)
		return 1;
	n = atoi(argv[1]);
	pid = atoi(argv[2]);
	sig = n == 16 ? SIGUSR1 : n == 17 ? SIGUSR2 : n == 2 ? SIGTERM : 0;
	return pid > 0 && sig && !kill(pid, sig) ? 0 : 1;
}
