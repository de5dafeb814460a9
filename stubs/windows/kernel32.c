/*
 * Stand-in for kernel32.dll: the process and version calls of Kernel32Wrapper. The version and
 * WOW64 answers come from windows.txt in the machine folder (lines "version=10.0.19045",
 * "wow64=0").
 */
#include "machine.h"

typedef struct {
    unsigned int dwOSVersionInfoSize;
    unsigned int dwMajorVersion;
    unsigned int dwMinorVersion;
    unsigned int dwBuildNumber;
    unsigned int dwPlatformId;
} OSVERSIONINFO_HEAD;

static void read_setting(const char *name, char *value, size_t size)
{
    char line[256];
    size_t length = strlen(name);
    FILE *file = machine_open("windows.txt", "r");
    value[0] = '\0';
    if (file == NULL) {
        return;
    }
    while (fgets(line, sizeof line, file) != NULL) {
        if (strncmp(line, name, length) == 0 && line[length] == '=') {
            snprintf(value, size, "%s", line + length + 1);
            value[strcspn(value, "\r\n")] = '\0';
        }
    }
    fclose(file);
}

void *GetCurrentProcess(void)
{
    return (void *) -1;
}

int IsWow64Process(void *process, int *wow64)
{
    char value[32];
    (void) process;
    read_setting("wow64", value, sizeof value);
    *wow64 = strcmp(value, "1") == 0;
    return 1;
}

int GetVersionExW(OSVERSIONINFO_HEAD *info)
{
    char value[64];
    unsigned int major = 0, minor = 0, build = 0;
    read_setting("version", value, sizeof value);
    sscanf(value, "%u.%u.%u", &major, &minor, &build);
    info->dwMajorVersion = major;
    info->dwMinorVersion = minor;
    info->dwBuildNumber = build;
    info->dwPlatformId = 2;
    return 1;
}

int GetVersionEx(OSVERSIONINFO_HEAD *info)
{
    return GetVersionExW(info);
}

int GetLastError(void)
{
    return 0;
}
