-- Test server module: Google Talk clients give their whole address (user@gmail) as the SASL PLAIN name, as that server took it;
-- on each host this takes the node part of such a name before the usual check.
local nodeprep = require "util.encodings".stringprep.nodeprep;
local suffix = "@" .. module.host;

module:hook("stream-features", function (event)
	local handler = event.origin.sasl_handler;
	if handler then
		handler.profile.nodeprep = function (name)
			if name:sub(-#suffix) == suffix then name = name:sub(1, -#suffix - 1); end
			return nodeprep(name);
		end;
	end
end, -1);
