/*
 * Stand-in for the Windows process-list library, which can't be had here: the same JNI entry
 * point, answered from /proc on this machine. A process matches when its comm, or the base name
 * of its argv[0], equals the name asked for.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>

/* Reads at most size - 1 bytes of a file into buf; returns the count read, or -1. */
static int read_file(const char *path, char *buf, size_t size)
{
    FILE *f = fopen(path, "r");
    size_t n;

    if (f == NULL)
        return -1;
    n = fread(buf, 1, size - 1, f);
    fclose(f);
    buf[n] = '\0';
    return (int) n;
}

static int process_matches(const char *pid, const char *name)
{
    char path[64], buf[4096];
    const char *base;

    snprintf(path, sizeof path, "/proc/%s/comm", pid);
    if (read_file(path, buf, sizeof buf) > 0) {
        buf[strcspn(buf, "\n")] = '\0';
        if (strcmp(buf, name) == 0)
            return 1;
    }
    /* argv[0] ends at the first NUL of cmdline. */
    snprintf(path, sizeof path, "/proc/%s/cmdline", pid);
    if (read_file(path, buf, sizeof buf) > 0) {
        base = strrchr(buf, '/');
        if (strcmp(base != NULL ? base + 1 : buf, name) == 0)
            return 1;
    }
    return 0;
}

/* Above 0: a process of that name runs; 0: none does; below 0: the lookup failed. */
JNIEXPORT jint JNICALL
Java_com_calvonex_WaitForProcessExit_inTaskList(JNIEnv *env, jclass cls, jstring jname)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct dirent *entry;
    DIR *proc;
    int found = 0;

    if (name == NULL)
        return -1;
    proc = opendir("/proc");
    if (proc == NULL) {
        (*env)->ReleaseStringUTFChars(env, jname, name);
        return -1;
    }
    while (!found && (entry = readdir(proc)) != NULL)
        if (isdigit((unsigned char) entry->d_name[0]))
            found = process_matches(entry->d_name, name);
    closedir(proc);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return found;
}
