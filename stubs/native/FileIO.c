/*
 * STAND-IN for the raw file library "FileIO" (JNI side of nxm.ice.lib.FileIO), for machines
 * without the card's raw-disk driver: plain POSIX open/read/write/lseek/close. The open flags
 * 4 (direct) and 8 (threaded) are accepted and ignored. Reads and writes are called as
 * (fd, buffer, offset, bytes) and return the bytes moved (0 at end of file, -1 on error).
 * Aligned buffers: malloc_buf gives 4096-aligned process memory; allocBufferN returns its array.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <fcntl.h>
#include <unistd.h>

static jint rw(int fd, char *p, jint n, int wr) {
  jint done = 0;
  while (done < n) {
    ssize_t k = wr ? write(fd,p+done,n-done) : read(fd,p+done,n-done);
    if (k < 0) return done > 0 ? done : -1;
    if (k == 0) break;
    done += (jint)k;
  }
  return done;
}

/* omode > 0: create/truncate for writing (and reading); else read only */
JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_fopen(JNIEnv *env, jclass c, jstring jname, jint omode, jint flags) {
  const char *s = (*env)->GetStringUTFChars(env,jname,0);
  int fd = omode > 0 ? open(s,O_RDWR|O_CREAT|O_TRUNC,0666) : open(s,O_RDONLY);
  (*env)->ReleaseStringUTFChars(env,jname,s);
  return fd;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_fread(JNIEnv *env, jclass c, jint fd, jlong ptr, jint off, jint n) {
  return rw(fd,(char*)(intptr_t)ptr+off,n,0);
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_fwrite(JNIEnv *env, jclass c, jint fd, jlong ptr, jint off, jint n) {
  return rw(fd,(char*)(intptr_t)ptr+off,n,1);
}
static jint rwb(JNIEnv *env, jint fd, jobject arr, jint off, jint n, int wr) {
  char *p = (*env)->GetPrimitiveArrayCritical(env,arr,0); jint r;
  if (!p) return -1;
  r = rw(fd,p+off,n,wr);
  (*env)->ReleasePrimitiveArrayCritical(env,arr,p,wr ? JNI_ABORT : 0);
  return r;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_freadb(JNIEnv *env, jclass c, jint fd, jobject arr, jint off, jint n) {
  return rwb(env,fd,arr,off,n,0);
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_fwriteb(JNIEnv *env, jclass c, jint fd, jobject arr, jint off, jint n) {
  return rwb(env,fd,arr,off,n,1);
}
JNIEXPORT jlong JNICALL Java_nxm_ice_lib_FileIO_fseek(JNIEnv *env, jclass c, jint fd, jlong pos) {
  return (jlong)lseek(fd,(off_t)pos,SEEK_SET);
}
JNIEXPORT void JNICALL Java_nxm_ice_lib_FileIO_fclose(JNIEnv *env, jclass c, jint fd) { if (fd > 0) close(fd); }
JNIEXPORT jlong JNICALL Java_nxm_ice_lib_FileIO_fid(JNIEnv *env, jclass c, jint fd) { return fd; }
JNIEXPORT jbyteArray JNICALL Java_nxm_ice_lib_FileIO_allocBufferN(JNIEnv *env, jclass c, jbyteArray buf, jint bytes) { return buf; }
JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_freeBufferN(JNIEnv *env, jclass c, jbyteArray buf) { return 0; }
JNIEXPORT jlong JNICALL Java_nxm_ice_lib_FileIO_malloc_1buf(JNIEnv *env, jclass c, jlong size) {
  void *p = 0;
  return posix_memalign(&p,4096,(size_t)size) == 0 ? (jlong)(intptr_t)p : -1;
}
JNIEXPORT jint JNICALL Java_nxm_ice_lib_FileIO_mfree_1buf(JNIEnv *env, jclass c, jlong ptr) { free((void*)(intptr_t)ptr); return 0; }
