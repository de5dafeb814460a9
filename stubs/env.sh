# Sourced by stubs/run and stubs/bin/java: the stand-in Windows environment for the programs here.
# One machine folder ($DRANOBEX_MACHINE, default /tmp/dranobex-machine) holds the Windows folders
# and the stand-ins' answer files, so the service, the UI and the register tool share it.
stubs_root=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
export DRANOBEX_MACHINE=${DRANOBEX_MACHINE:-/tmp/dranobex-machine}
export BACKOFFICE_PORT=${BACKOFFICE_PORT:-8780}
export DRANOBEX_REGION=${DRANOBEX_REGION:-EU}
machine=$DRANOBEX_MACHINE
[ "${DRANOBEX_FRESH_MACHINE:-}" = true ] && rm -rf "$machine"
export ProgramData="$machine/ProgramData" ALLUSERSPROFILE="$machine/ProgramData" ProgramFiles="$machine/Program Files"
export windir="$machine/Windows" SystemRoot="$machine/Windows" USERPROFILE="$machine/Users/user"
export LOCALAPPDATA="$USERPROFILE/AppData/Local" APPDATA="$USERPROFILE/AppData/Roaming"
program_files_x86="$machine/Program Files (x86)"
export PATH="$stubs_root/stubs/windows/bin:$PATH"
mkdir -p "$ProgramData" "$ProgramFiles" "$program_files_x86" "$windir" "$LOCALAPPDATA" "$APPDATA"
[ -f "$machine/windows.txt" ] || printf 'version=10.0.19045\nwow64=1\n' > "$machine/windows.txt"
touch "$machine/registry.txt" "$machine/msi-products.txt"
stub_java_options=(-Djna.library.path="$stubs_root/target/stubs/lib"
    -Djava.security.properties="$stubs_root/stubs/windows/java.security")
app_settings="$ProgramData/PACCAR Inc/DranobexDownloadClient/settings/AppSettings.xml"
if [ ! -f "$app_settings" ]; then
    java -cp "$stubs_root/target/stubs/classes" com.dranobex.stubs.windows.WriteAppSettings \
        "$app_settings" "http://127.0.0.1:$BACKOFFICE_PORT" "$DRANOBEX_REGION"
fi
# Programs shipped beside the client: their stand-ins from stubs/installer.
client_folder="$program_files_x86/PACCAR Inc/DranobexDownloadClient"
mkdir -p "$client_folder"
for program in "$stubs_root"/stubs/installer/*.exe; do
    ln -sf "$program" "$client_folder/$(basename "$program")"
done
