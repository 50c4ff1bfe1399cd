/*
 * JNI for android_serialport_api.SerialPort: open a tty in raw mode at a baud rate, and close it.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t getBaudrate(jint baudrate)
{
	switch (baudrate) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

/* A new java.io.FileDescriptor holding fd, or null on any failure. */
JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass clazz,
		jstring path, jint baudrate, jint flags)
{
	speed_t speed = getBaudrate(baudrate);
	struct termios cfg;
	const char *path_utf;
	int fd;
	jclass cFileDescriptor;
	jobject mFileDescriptor;

	if (speed == 0 || path == NULL)
		return NULL;
	path_utf = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(path_utf, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, path_utf);
	if (fd == -1)
		return NULL;

	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	cFileDescriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
	mFileDescriptor = (*env)->NewObject(env, cFileDescriptor,
			(*env)->GetMethodID(env, cFileDescriptor, "<init>", "()V"));
	if (mFileDescriptor == NULL) {
		close(fd);
		return NULL;
	}
	(*env)->SetIntField(env, mFileDescriptor, (*env)->GetFieldID(env, cFileDescriptor, "fd", "I"), fd);
	return mFileDescriptor;
}

JNIEXPORT void JNICALL Java_android_1serialport_1api_SerialPort_close(JNIEnv *env, jobject thiz)
{
	jclass cSerialPort = (*env)->GetObjectClass(env, thiz);
	jclass cFileDescriptor = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject mFd = (*env)->GetObjectField(env, thiz,
			(*env)->GetFieldID(env, cSerialPort, "fileDescriptor", "Ljava/io/FileDescriptor;"));
	if (mFd != NULL)
		close((*env)->GetIntField(env, mFd, (*env)->GetFieldID(env, cFileDescriptor, "fd", "I")));
}
