-- Test XMPP server: Debian's prosody on 127.0.0.1:5222, virtual hosts localhost, gmail and chat.facebook.com (the names that the
-- Google Talk and Facebook configurations use, pointed at this machine by the test JVM's hosts file), STARTTLS with the
-- certificates that start.sh makes, plain SASL (the whole address taken as the name too, by mod_full_address here).
local dir = os.getenv("PROSODY_DIR")
data_path = dir .. "/data"
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
run_as_root = true
prosody_user = "root"
certificates = dir .. "/certs"
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
plugin_paths = { os.getenv("PROSODY_SRC") }
modules_enabled = { "roster", "saslauth", "tls", "disco", "vcard_legacy", "vcard4", "pep", "presence", "posix", "ping", "full_address" }
authentication = "internal_plain"
allow_unencrypted_plain_auth = true
c2s_require_encryption = false
VirtualHost "localhost"
VirtualHost "gmail"
VirtualHost "chat.facebook.com"
