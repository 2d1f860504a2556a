// Stand-in for the game client's MouseButtonEvent, at GUI coordinates.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
