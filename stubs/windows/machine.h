/*
 * Stand-in for Windows: shared helpers of the small C libraries that answer the Win32 calls the
 * client makes through JNA. Answers come from text files in the stand-in machine folder
 * ($DRANOBEX_MACHINE): registry.txt, msi-products.txt and windows.txt (see stubs/run).
 * JNA passes wide strings as wchar_t* (4 bytes on Linux).
 */
#ifndef MACHINE_H
#define MACHINE_H

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#define ERROR_SUCCESS 0
#define ERROR_FILE_NOT_FOUND 2
#define ERROR_MORE_DATA 234
#define ERROR_UNKNOWN_PRODUCT 1605
#define ERROR_NO_MORE_ITEMS 259

/* Opens a file of the machine folder, or returns NULL. */
static inline FILE *machine_open(const char *name, const char *mode)
{
    const char *dir = getenv("DRANOBEX_MACHINE");
    char path[4096];
    if (dir == NULL) {
        return NULL;
    }
    snprintf(path, sizeof path, "%s/%s", dir, name);
    return fopen(path, mode);
}

/* Splits a tab-separated line in place; returns the number of fields. */
static inline int split_tabs(char *line, char **fields, int max)
{
    int n = 0;
    line[strcspn(line, "\r\n")] = '\0';
    while (n < max) {
        fields[n++] = line;
        char *tab = strchr(line, '\t');
        if (tab == NULL) {
            break;
        }
        *tab = '\0';
        line = tab + 1;
    }
    return n;
}

/* Wide string to UTF-8 (the files are plain text). */
static inline void narrow(const wchar_t *in, char *out, size_t size)
{
    if (in == NULL) {
        out[0] = '\0';
        return;
    }
    if (wcstombs(out, in, size) == (size_t) -1) {
        out[0] = '\0';
    }
    out[size - 1] = '\0';
}

/*
 * Copies ASCII text into a caller's character buffer of *size characters, as the Msi functions do.
 * JNA passes a Java char[] as 16-bit units, as Windows' WCHAR.
 */
static inline int copy_wide(const char *text, unsigned short *buffer, unsigned int *size)
{
    size_t length = strlen(text);
    if (buffer == NULL || *size <= length) {
        *size = (unsigned int) length;
        return buffer == NULL ? ERROR_SUCCESS : ERROR_MORE_DATA;
    }
    for (size_t i = 0; i <= length; i++) {
        buffer[i] = (unsigned char) text[i];
    }
    *size = (unsigned int) length;
    return ERROR_SUCCESS;
}

#endif
