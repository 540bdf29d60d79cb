#version 330

// GPU path: the GlbSkin block holds the model matrix, effect parameters and the skin palette.
layout(std140) uniform DynamicTransforms {
    mat4 ModelViewMat;
    vec4 ColorModulator;
    vec3 ModelOffset;
    mat4 TextureMat;
};
layout(std140) uniform Projection {
    mat4 ProjMat;
};
layout(std140) uniform GlbSkin {
    mat4 ModelMat;
    vec4 Effect;      // threshold, haze, moonTint, brightness
    vec4 HeightHaze;  // heightHaze, heightFrom, heightTo, fadeOn
    vec4 Fade;        // fadeFrom, fadeTo
    mat4 NormalMat;
    mat4 Palette[128];
    vec4 JointLight[128];
};

in vec3 Position;
in vec2 UV0;
in vec4 Normal;
in uvec4 JointIdx;
in vec4 JointWt;
in vec4 Color;

uniform sampler2D Sampler2;

out vec4 vertexColor;
out vec2 texCoord0;
out vec2 maskCoord;
out float height;

void main() {
    mat4 skin = JointWt.x * Palette[JointIdx.x] + JointWt.y * Palette[JointIdx.y]
            + JointWt.z * Palette[JointIdx.z] + JointWt.w * Palette[JointIdx.w];
    vec4 local = skin * vec4(Position, 1.0);
    gl_Position = ProjMat * ModelViewMat * ModelMat * local;
    vec4 light = JointLight[JointIdx.x];
    vec4 lightmap = texelFetch(Sampler2, ivec2(light.xy) / 16, 0);
    // A hidden node (light.z = 1) is cut by an alpha of zero.
    vertexColor = vec4(Color.rgb * lightmap.rgb * Effect.w, (1.0 - light.z) * Effect.x);
    texCoord0 = UV0;
    maskCoord = Position.xz * 0.25;
    height = local.y;
}
