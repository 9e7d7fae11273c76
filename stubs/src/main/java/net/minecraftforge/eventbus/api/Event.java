// Stand-in of the host API (Forge): the base of every event.
package net.minecraftforge.eventbus.api;

public class Event {
}
