#version 330

layout(std140) uniform GlbSkin {
    mat4 ModelMat;
    vec4 Effect;
    vec4 HeightHaze;
    vec4 Fade;
    mat4 NormalMat;
    mat4 Palette[128];
    vec4 JointLight[128];
};

uniform sampler2D Sampler0;
uniform sampler2D DissolveMaskSampler;

in vec4 vertexColor;
in vec2 texCoord0;
in vec2 maskCoord;
in float height;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * vertexColor;
    if (vertexColor.a <= 0.0 || texture(DissolveMaskSampler, maskCoord).r > vertexColor.a) {
        discard;
    }
    float haze = clamp(Effect.y + HeightHaze.x * smoothstep(HeightHaze.y, HeightHaze.z, height), 0.0, 1.0);
    if (HeightHaze.w > 0.5 && (height < Fade.x || height > Fade.y)) {
        discard;
    }
    fragColor = vec4(mix(color.rgb, vec3(0.05), haze), 1.0);
}
