// Stand-in for the game client's CharacterEvent: one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
