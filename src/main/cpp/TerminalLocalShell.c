/* JNI side of com.zalneto.hexedit.terminal.TerminalLocalShell: runs a child on a pty. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>
#include <sys/wait.h>

extern char **environ;

/* Copies a Java String[] into a NULL-terminated C array. */
static char **to_c(JNIEnv *env, jobjectArray arr)
{
	int i, n = (*env)->GetArrayLength(env, arr);
	char **v = calloc(n + 1, sizeof(char *));
	for (i = 0; i < n; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, arr, i);
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		v[i] = strdup(c);
		(*env)->ReleaseStringUTFChars(env, s, c);
		(*env)->DeleteLocalRef(env, s);
	}
	return v;
}

static void free_c(char **v)
{
	char **p;
	for (p = v; *p; p++)
		free(*p);
	free(v);
}

/* fd is the pty master; the child gets the slave as its controlling terminal. */
JNIEXPORT jint JNICALL Java_com_zalneto_hexedit_terminal_TerminalLocalShell_exec(JNIEnv *env,
	jclass cls, jint fd, jobjectArray options, jobjectArray envList)
{
	char *name, **argv, **envp;
	pid_t pid;
	long i, max;
	sigset_t set;

	if (grantpt(fd) || unlockpt(fd) || !(name = ptsname(fd)))
		return -1;
	name = strdup(name);
	argv = to_c(env, options);
	envp = to_c(env, envList);
	max = sysconf(_SC_OPEN_MAX);
	pid = fork();
	if (pid == 0) {
		int s;
		setsid();
		if ((s = open(name, O_RDWR)) < 0)
			_exit(127);
		dup2(s, 0);
		dup2(s, 1);
		dup2(s, 2);
		for (i = 3; i < max; i++)
			close(i);
		/* the JVM thread's blocked signals would be inherited by the shell */
		sigemptyset(&set);
		sigprocmask(SIG_SETMASK, &set, NULL);
		environ = envp;
		execv(argv[0], argv);
		execvp(argv[0], argv);
		_exit(127);
	}
	free(name);
	free_c(argv);
	free_c(envp);
	return pid < 0 ? -1 : pid;
}

/* Exit code, or minus the signal that ended the child; -1 on error. */
JNIEXPORT jint JNICALL Java_com_zalneto_hexedit_terminal_TerminalLocalShell_waitFor(JNIEnv *env,
	jclass cls, jint pid)
{
	int st;

	while (waitpid(pid, &st, 0) < 0)
		if (errno != EINTR)
			return -1;
	if (WIFEXITED(st))
		return WEXITSTATUS(st);
	return WIFSIGNALED(st) ? -WTERMSIG(st) : -1;
}

JNIEXPORT jint JNICALL Java_com_zalneto_hexedit_terminal_TerminalLocalShell_setWindowSize(JNIEnv *env,
	jclass cls, jint fd, jint row, jint col, jint xpixel, jint ypixel)
{
	struct winsize ws;

	if (fd < 0)
		return -1;
	ws.ws_row = row;
	ws.ws_col = col;
	ws.ws_xpixel = xpixel;
	ws.ws_ypixel = ypixel;
	return ioctl(fd, TIOCSWINSZ, &ws);
}

JNIEXPORT jint JNICALL Java_com_zalneto_hexedit_terminal_TerminalLocalShell_setUtf8Mode(JNIEnv *env,
	jclass cls, jint fd, jboolean enable)
{
	struct termios t;

	if (tcgetattr(fd, &t))
		return -1;
	if (enable)
		t.c_iflag |= IUTF8;
	else
		t.c_iflag &= ~IUTF8;
	return tcsetattr(fd, TCSANOW, &t);
}

JNIEXPORT jint JNICALL Java_com_zalneto_hexedit_terminal_TerminalLocalShell_sendSignal(JNIEnv *env,
	jclass cls, jint pid, jint sig)
{
	return kill(pid, sig);
}
