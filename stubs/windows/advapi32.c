/*
 * Stand-in for Advapi32.dll: the registry calls of Advapi32Util.registryKeyExists and
 * registryGetValue. The registry is registry.txt in the machine folder, one line a value:
 * "HKEY_LOCAL_MACHINE\SOFTWARE\Key<TAB>ValueName<TAB>REG_SZ|REG_DWORD<TAB>data"
 * (a line with the key alone makes a key without values).
 */
#include "machine.h"
#include <strings.h>

#define REG_SZ 1
#define REG_DWORD 4

/* Predefined keys are 32-bit values (JNA sign-extends them); an opened key is a heap pointer. */
static int is_predefined(void *key)
{
    unsigned long value = (unsigned long) key;
    return value >> 32 == 0 || value >> 32 == 0xFFFFFFFFUL;
}

static const char *root_name(void *root)
{
    if (!is_predefined(root)) {
        return (const char *) root;
    }
    switch ((unsigned long) root & 0xFFFFFFFFUL) {
    case 0x80000000UL: return "HKEY_CLASSES_ROOT";
    case 0x80000001UL: return "HKEY_CURRENT_USER";
    case 0x80000002UL: return "HKEY_LOCAL_MACHINE";
    case 0x80000003UL: return "HKEY_USERS";
    case 0x80000005UL: return "HKEY_CURRENT_CONFIG";
    default: return "";
    }
}

/* Full key path of an open key or root handle plus a sub key. */
static void key_path(void *root, const wchar_t *subKey, char *path, size_t size)
{
    char sub[2048];
    narrow(subKey, sub, sizeof sub);
    snprintf(path, size, "%s%s%s", root_name(root), sub[0] ? "\\" : "", sub);
}

/* Finds a key (value NULL) or a value; fills type and data of a value. */
static int find(const char *key, const char *value, char *type, char *data, size_t size)
{
    char line[4096];
    char *fields[4];
    size_t length = strlen(key);
    int found = 0;
    FILE *file = machine_open("registry.txt", "r");
    if (file == NULL) {
        return 0;
    }
    while (!found && fgets(line, sizeof line, file) != NULL) {
        int n = split_tabs(line, fields, 4);
        if (value == NULL) {
            found = strncasecmp(fields[0], key, length) == 0 && (fields[0][length] == '\0' || fields[0][length] == '\\');
        } else if (n == 4 && strcasecmp(fields[0], key) == 0 && strcasecmp(fields[1], value) == 0) {
            snprintf(type, 32, "%s", fields[2]);
            snprintf(data, size, "%s", fields[3]);
            found = 1;
        }
    }
    fclose(file);
    return found;
}

int RegOpenKeyExW(void *root, const wchar_t *subKey, int options, int sam, void **result)
{
    char path[4096];
    (void) options;
    (void) sam;
    key_path(root, subKey, path, sizeof path);
    if (!find(path, NULL, NULL, NULL, 0)) {
        return ERROR_FILE_NOT_FOUND;
    }
    *result = strdup(path);
    return ERROR_SUCCESS;
}

int RegCloseKey(void *key)
{
    if (!is_predefined(key)) {
        free(key);
    }
    return ERROR_SUCCESS;
}

int RegGetValueW(void *root, const wchar_t *subKey, const wchar_t *valueName, int flags, unsigned int *type,
        void *data, unsigned int *size)
{
    char path[4096], name[1024], kind[32], text[2048];
    unsigned int needed;
    (void) flags;
    key_path(root, subKey, path, sizeof path);
    narrow(valueName, name, sizeof name);
    if (!find(path, name, kind, text, sizeof text)) {
        return ERROR_FILE_NOT_FOUND;
    }
    int dword = strcmp(kind, "REG_DWORD") == 0;
    needed = dword ? 4 : (unsigned int) ((strlen(text) + 1) * sizeof(wchar_t));
    if (type != NULL) {
        *type = dword ? REG_DWORD : REG_SZ;
    }
    if (data == NULL || *size < needed) {
        int missing = data != NULL;
        *size = needed;
        return missing ? ERROR_MORE_DATA : ERROR_SUCCESS;
    }
    if (dword) {
        *(unsigned int *) data = (unsigned int) strtoul(text, NULL, 0);
    } else {
        mbstowcs((wchar_t *) data, text, strlen(text) + 1);
    }
    *size = needed;
    return ERROR_SUCCESS;
}
