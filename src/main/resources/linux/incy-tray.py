#!/usr/bin/env python3
"""Linux tray helper run by platform/AppIndicatorTray.kt (needs python3-gi and AyatanaAppIndicator3).

stdin: one JSON line per update, {"items":[{"id":"show","label":"Show"},...]}.
stdout: READY (or UNSUPPORTED, also when no tray host is running) first, then CLICK <id> per menu item.
AppIndicator reports no click on the icon itself (ACTIVATE): a left click opens the menu, and a
middle click, where the tray host passes it on, activates the first item.
"""
import json
import sys
import threading
import time

try:
    import gi
    gi.require_version("Gtk", "3.0")
    gi.require_version("AyatanaAppIndicator3", "0.1")
    from gi.repository import AyatanaAppIndicator3 as AppIndicator, Gio, GLib, Gtk
except (ImportError, ValueError):
    print("UNSUPPORTED", flush=True)
    sys.exit(0)


def say(line):
    print(line, flush=True)


def tray_host():
    """Whether a StatusNotifier watcher or an XEmbed system tray is there to show the icon."""
    try:
        bus = Gio.bus_get_sync(Gio.BusType.SESSION, None)
        owned = bus.call_sync("org.freedesktop.DBus", "/org/freedesktop/DBus", "org.freedesktop.DBus", "NameHasOwner",
                              GLib.Variant("(s)", ("org.kde.StatusNotifierWatcher",)), GLib.VariantType("(b)"),
                              Gio.DBusCallFlags.NONE, -1, None)
        if owned.unpack()[0]:
            return True
    except GLib.Error:
        pass
    probe = Gtk.StatusIcon.new_from_icon_name("network-vpn-symbolic")
    deadline = time.monotonic() + 1.5
    while not probe.is_embedded() and time.monotonic() < deadline:
        while Gtk.events_pending():
            Gtk.main_iteration()
        time.sleep(0.05)
    embedded = probe.is_embedded()
    probe.set_visible(False)
    return embedded


def build_menu(indicator, items):
    menu = Gtk.Menu()
    for item in items:
        entry = Gtk.MenuItem(label=item.get("label", item["id"]))
        entry.connect("activate", lambda _w, i=item["id"]: say("CLICK " + i))
        menu.append(entry)
    menu.show_all()
    indicator.set_menu(menu)
    if items:
        indicator.set_secondary_activate_target(menu.get_children()[0])
    return False


def read_updates(indicator):
    for line in sys.stdin:
        try:
            items = json.loads(line)["items"]
        except (ValueError, KeyError, TypeError):
            continue
        GLib.idle_add(build_menu, indicator, items)
    GLib.idle_add(Gtk.main_quit)


def main():
    if not Gtk.init_check(sys.argv)[0] or not tray_host():
        say("UNSUPPORTED")
        return
    indicator = AppIndicator.Indicator.new(
        "incy", "network-vpn-symbolic", AppIndicator.IndicatorCategory.APPLICATION_STATUS)
    indicator.set_title("INCY")
    indicator.set_status(AppIndicator.IndicatorStatus.ACTIVE)
    build_menu(indicator, [])
    threading.Thread(target=read_updates, args=(indicator,), daemon=True).start()
    say("READY")
    Gtk.main()


main()
