// Stand-in for Brigadier 1.1's RequiredArgumentBuilder: a node that takes a named string argument.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    private final String name;
    private final StringArgumentType type;

    private RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Only string arguments here; Brigadier's takes any ArgumentType.
     */
    public static <S> RequiredArgumentBuilder<S> argument(String name, StringArgumentType type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }

    public String getName() {
        return name;
    }

    public StringArgumentType getType() {
        return type;
    }
}
