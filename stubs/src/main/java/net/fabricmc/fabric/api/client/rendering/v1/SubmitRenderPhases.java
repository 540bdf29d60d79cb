// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhases: when in the frame a custom submit is drawn.
package net.fabricmc.fabric.api.client.rendering.v1;

public enum SubmitRenderPhases {
    SOLID
}
