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
    // The vertical fade of GlbFx.alphaAt (when on): full alpha at Fade.x, smoothstep down to none at Fade.y.
    float u = clamp((height - Fade.x) / (Fade.y - Fade.x), 0.0, 1.0);
    float alpha = vertexColor.a * (1.0 - HeightHaze.w * u * u * (3.0 - 2.0 * u));
    // The alpha carries the dissolve and the fade: fragments whose mask value is above it are cut.
    if (vertexColor.a <= 0.0 || texture(DissolveMaskSampler, maskCoord).r > alpha) {
        discard;
    }
    float haze = clamp(Effect.y + HeightHaze.x * smoothstep(HeightHaze.y, HeightHaze.z, height), 0.0, 1.0);
    fragColor = vec4(mix(color.rgb, vec3(0.05), haze), 1.0);
}
