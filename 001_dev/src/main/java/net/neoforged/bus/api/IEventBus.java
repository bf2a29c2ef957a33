/*
 * Event bus interface whose two default methods accept any object and do nothing.
 */
package net.neoforged.bus.api;

public interface IEventBus {
    default void register(Object target) {
    }

    default void addListener(Object listener) {
    }
}
