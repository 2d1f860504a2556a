// Stand-in for the game client's ClientLevel: present while connected, with no world in it.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
