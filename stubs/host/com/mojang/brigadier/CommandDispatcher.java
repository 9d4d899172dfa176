// Stand-in for Brigadier's CommandDispatcher: parses the input against the registered tree and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {

    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> parse = parseNodes(root, new StringReader(input), new Parse<>(null, new LinkedHashMap<>(), null, Map.of(), false));
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) throw parse.errors.values().iterator().next();
            if (!parse.parsedAny) throw new CommandSyntaxException("Unknown or incomplete command");
            throw new CommandSyntaxException("Incorrect argument for command");
        }
        if (parse.command == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return parse.command.run(new CommandContext<>(source, parse.arguments));
    }

    /** Each relevant child is tried in turn; the first that reads the whole input (else one without errors) wins. */
    private Parse<S> parseNodes(CommandNode<S> node, StringReader originalReader, Parse<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            StringReader reader = new StringReader(originalReader);
            Map<String, Object> arguments = new LinkedHashMap<>(soFar.arguments);
            try {
                child.parse(reader, arguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            Parse<S> here = new Parse<>(reader, arguments, child.getCommand(), Map.of(), true);
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, here));
            } else {
                potentials.add(here);
            }
        }
        if (potentials.isEmpty()) {
            return new Parse<>(originalReader, soFar.arguments, soFar.command, errors, soFar.parsedAny);
        }
        potentials.sort((a, b) -> {
            if (a.reader.canRead() != b.reader.canRead()) return a.reader.canRead() ? 1 : -1;
            if (a.errors.isEmpty() != b.errors.isEmpty()) return a.errors.isEmpty() ? -1 : 1;
            return 0;
        });
        return potentials.get(0);
    }

    private static final class Parse<S> {
        final StringReader reader;
        final Map<String, Object> arguments;
        final Command<S> command;
        final Map<CommandNode<S>, CommandSyntaxException> errors;
        final boolean parsedAny;

        Parse(StringReader reader, Map<String, Object> arguments, Command<S> command,
              Map<CommandNode<S>, CommandSyntaxException> errors, boolean parsedAny) {
            this.reader = reader;
            this.arguments = arguments;
            this.command = command;
            this.errors = errors;
            this.parsedAny = parsedAny;
        }
    }
}
