// Stand-in for Brigadier's CommandContext: who ran the command and the values of its arguments.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {

    private final S source;
    private final Map<String, Object> values;

    public CommandContext(S source, Map<String, Object> values) {
        this.source = source;
        this.values = values;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> type) {
        return type.cast(values.get(name));
    }
}
