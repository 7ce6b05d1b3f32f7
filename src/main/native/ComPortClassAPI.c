/*
 * libComPortClassAPI.so: the native half of ComPort.ComPortClass, over the POSIX serial-port API.
 * One port is open at a time. The int results are 1 on success and 0 on failure.
 * COMPORT_DEVICE_PREFIX, when set, stands in place of /dev/ttyS in the device name.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

static int comfd = -1;

JNIEXPORT jint JNICALL Java_ComPort_ComPortClass_ConnectComPort(JNIEnv *env, jobject obj, jint portno)
{
	char device[4096];
	const char *prefix = getenv("COMPORT_DEVICE_PREFIX");
	struct termios tio;
	int fd;

	snprintf(device, sizeof device, "%s%d", prefix ? prefix : "/dev/ttyS", (int) portno);
	fd = open(device, O_RDWR | O_NOCTTY);
	if (fd < 0) return 0;
	if (tcgetattr(fd, &tio) != 0)
	{
		close(fd);
		return 0;
	}
	cfmakeraw(&tio);
	tio.c_cflag &= ~(CSIZE | PARENB | CSTOPB);
	tio.c_cflag |= CS8 | CLOCAL | CREAD;
	tio.c_cc[VMIN] = 0;
	tio.c_cc[VTIME] = 10;
	if (cfsetispeed(&tio, B9600) != 0 || cfsetospeed(&tio, B9600) != 0 || tcsetattr(fd, TCSANOW, &tio) != 0)
	{
		close(fd);
		return 0;
	}
	if (comfd >= 0) close(comfd);
	comfd = fd;
	return 1;
}

JNIEXPORT jint JNICALL Java_ComPort_ComPortClass_DisConnectComPort(JNIEnv *env, jobject obj)
{
	if (comfd < 0) return 0;
	close(comfd);
	comfd = -1;
	return 1;
}

JNIEXPORT jchar JNICALL Java_ComPort_ComPortClass_ReadComPort(JNIEnv *env, jobject obj)
{
	unsigned char data;

	if (comfd < 0 || read(comfd, &data, 1) != 1) return 0;
	return (jchar) data;
}

JNIEXPORT jint JNICALL Java_ComPort_ComPortClass_WriteComPort(JNIEnv *env, jobject obj, jchar data)
{
	unsigned char byte = (unsigned char) data;

	if (comfd < 0 || write(comfd, &byte, 1) != 1) return 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_ComPort_ComPortClass_ClearTransmitBuffer(JNIEnv *env, jobject obj)
{
	if (comfd < 0 || tcflush(comfd, TCOFLUSH) != 0) return 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_ComPort_ComPortClass_ClearReceiveBuffer(JNIEnv *env, jobject obj)
{
	if (comfd < 0 || tcflush(comfd, TCIFLUSH) != 0) return 0;
	return 1;
}
