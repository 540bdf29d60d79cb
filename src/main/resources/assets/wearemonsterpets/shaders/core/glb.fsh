#version 330

layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};

uniform sampler2D Sampler0;
uniform sampler2D DissolveMaskSampler;

in vec4 vertexColor;
in vec2 texCoord0;
in vec2 maskCoord;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    // The vertex alpha carries the dissolve: fragments whose mask value is above it are cut.
    if (texture(DissolveMaskSampler, maskCoord).r > color.a) {
        discard;
    }
    fragColor = vec4(color.rgb, 1.0);
}
