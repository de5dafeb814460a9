/*
 * Stand-in for msi.dll: the two calls of MsiWrapper. Installed products are the lines of
 * msi-products.txt in the machine folder: "{ProductCode}<TAB>{UpgradeCode}<TAB>version".
 */
#include "machine.h"
#include <strings.h>

/* Finds the index-th line whose field `column` equals `code`; copies the line's fields. */
static int find_product(int column, const char *code, int index, char *product, char *version)
{
    char line[1024];
    char *fields[3];
    int found = 0;
    FILE *file = machine_open("msi-products.txt", "r");
    if (file == NULL) {
        return 0;
    }
    while (!found && fgets(line, sizeof line, file) != NULL) {
        if (split_tabs(line, fields, 3) == 3 && strcasecmp(fields[column], code) == 0 && index-- == 0) {
            snprintf(product, 64, "%s", fields[0]);
            snprintf(version, 64, "%s", fields[2]);
            found = 1;
        }
    }
    fclose(file);
    return found;
}

int MsiGetProductInfoW(const wchar_t *productCode, const wchar_t *property, unsigned short *buffer, unsigned int *size)
{
    char code[128], product[64], version[64];
    (void) property;
    narrow(productCode, code, sizeof code);
    if (!find_product(0, code, 0, product, version)) {
        return ERROR_UNKNOWN_PRODUCT;
    }
    return copy_wide(version, buffer, size);
}

int MsiEnumRelatedProductsW(const wchar_t *upgradeCode, int reserved, int index, unsigned short *productCode)
{
    char code[128], product[64], version[64];
    unsigned int size = 39;
    (void) reserved;
    narrow(upgradeCode, code, sizeof code);
    if (!find_product(1, code, index, product, version)) {
        return ERROR_NO_MORE_ITEMS;
    }
    return copy_wide(product, productCode, &size);
}
