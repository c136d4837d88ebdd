// Stand-in for Brigadier 1.1's CommandDispatcher: the command tree; parses a line and runs its command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Replaces a root with the same literal, dropping its children; Brigadier instead merges the
     * new node into the existing one, keeping both sets of children.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.removeIf(root -> root instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    /** Walks the nodes visible to the source, literals before arguments; runs the command of the last one. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        String rest = input;
        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            String after = space < 0 ? "" : rest.substring(space + 1);
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.getRequirement().test(source) && child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)) {
                    next = child;
                    break;
                }
            }
            for (ArgumentBuilder<S, ?> child : children) {
                if (next == null && !word.isEmpty() && child.getRequirement().test(source) && child instanceof RequiredArgumentBuilder<?> argument) {
                    next = child;
                    arguments.put(argument.getName(), argument.getType().isGreedy() ? rest : word);
                    after = argument.getType().isGreedy() ? "" : after;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
            children = next.getArguments();
            rest = after;
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
