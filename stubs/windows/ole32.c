/*
 * Stand-in for Ole32.dll with the NetworkListManager COM object that NetworkListManagerWrapper
 * creates. get_IsConnectedToInternet (vtable index 11) answers from this host's network
 * interfaces: connected while an interface other than loopback is up and running with an address.
 */
#include <ifaddrs.h>
#include <net/if.h>
#include <stddef.h>

static int is_connected(void *self, short *connected)
{
    struct ifaddrs *addresses, *entry;
    int result = 0;
    (void) self;
    if (getifaddrs(&addresses) == 0) {
        for (entry = addresses; entry != NULL; entry = entry->ifa_next) {
            if (entry->ifa_addr != NULL && !(entry->ifa_flags & IFF_LOOPBACK)
                    && (entry->ifa_flags & IFF_UP) && (entry->ifa_flags & IFF_RUNNING)) {
                result = 1;
            }
        }
        freeifaddrs(addresses);
    }
    *connected = result ? -1 : 0;
    return 0;
}

static int not_implemented(void)
{
    return (int) 0x80004001;
}

static void *vtable[12] = {
    not_implemented, not_implemented, not_implemented, not_implemented, not_implemented, not_implemented,
    not_implemented, not_implemented, not_implemented, not_implemented, not_implemented, is_connected
};

static struct {
    void **vtable;
} network_list_manager = { vtable };

int CoInitializeEx(void *reserved, int flags)
{
    (void) reserved;
    (void) flags;
    return 0;
}

void CoUninitialize(void)
{
}

int CoCreateInstance(void *clsid, void *outer, int context, void *iid, void **result)
{
    (void) clsid;
    (void) outer;
    (void) context;
    (void) iid;
    *result = &network_list_manager;
    return 0;
}
