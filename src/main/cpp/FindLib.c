/*
 * FindLib: number text to bytes for FindLib.java. DialogEdit.str_int_to_bytes calls
 * longToByte(text, radix, byte count); the bytes come back little-endian like the
 * float/double conversions next to it. A bad number throws NumberFormatException,
 * which DialogEdit and DialogFind catch as "Wrong value".
 */
#include <jni.h>
#include <stdint.h>

/* optionally signed text in radix, fitting bytes bytes as unsigned or signed; 0 if good */
static int num(const char *s, int radix, int bytes, uint64_t *v)
{
	uint64_t m = 0, lim = bytes >= 8 ? UINT64_MAX : ((uint64_t)1 << 8 * bytes) - 1;
	int neg = s[0] == '-', i = s[0] == '-' || s[0] == '+';

	if (bytes < 1 || bytes > 8 || radix < 2 || radix > 36 || !s[i])
		return -1;
	for (; s[i]; i++) {
		int c = s[i], d = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'z' ? c - 'a' + 10
			: c >= 'A' && c <= 'Z' ? c - 'A' + 10 : 99;

		if (d >= radix || m > (UINT64_MAX - d) / radix)
			return -1;
		m = m * radix + d;
	}
	if (neg ? m > lim / 2 + 1 : m > lim)
		return -1;
	*v = (neg ? -m : m) & lim;
	return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalneto_hexedit_FindLib_longToByte(JNIEnv *env, jclass cls,
		jstring text, jint radix, jint bytes)
{
	const char *s = (*env)->GetStringUTFChars(env, text, NULL);
	uint64_t v = 0;
	jbyte b[8];
	jbyteArray a;

	if (num(s, radix, bytes, &v)) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NumberFormatException"), s);
		(*env)->ReleaseStringUTFChars(env, text, s);
		return NULL;
	}
	(*env)->ReleaseStringUTFChars(env, text, s);
	for (int i = 0; i < bytes; i++)
		b[i] = v >> 8 * i;
	a = (*env)->NewByteArray(env, bytes);
	(*env)->SetByteArrayRegion(env, a, 0, bytes, b);
	return a;
}
