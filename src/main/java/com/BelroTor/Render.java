/*
 * Renders one textured full-screen quad into a framebuffer, so that frames a decoder writes to a
 * SurfaceTexture end up in an ordinary GL_TEXTURE_2D. Setup builds the source texture, the shader
 * program and a static vertex buffer, plus a vertex array object when allowed. CreateRenderTarget
 * adds the framebuffer whose colour texture GetGlTextureHandle then reports. A frame is
 * StartRender, Blit, EndRender, and Blit undoes every binding it makes before returning, so the
 * caller's GL state is left as it was. A target of a new size comes from DestroyRenderTarget
 * followed by CreateRenderTarget, without repeating Setup.
 */
package com.BelroTor;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws what a SurfaceTexture receives into an off-screen 2D texture that Unity can show. Setup
 * makes the source texture (external OES for a decoder's SurfaceTexture), CreateRenderTarget the
 * framebuffer and its colour texture; StartRender, Blit and EndRender draw one frame into it. All
 * calls must run on the thread that owns the GL context.
 */
public class Render
{
    /**
     * aPosition receives only x and y, so GL fills z and w with 0 and 1. The texture matrix
     * applies the SurfaceTexture's transform to u and v, which corrects a flipped or cropped
     * decoder buffer here rather than in the quad.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvpMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMvpMatrix * aPosition;\n" +
            "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n" +
            "}\n";

    /**
     * samplerExternalOES needs this extension line, and the line must come before any other code
     * in the shader. Setup picks this shader only for an external texture, since sampler2D cannot
     * sample one.
     */
    private static final String FRAGMENT_SHADER_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    /**
     * Used when the source is a plain 2D texture, such as one filled from a bitmap in Setup.
     */
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord);\n" +
            "}\n";

    // A full-screen quad as a triangle strip: x, y, u, v per vertex.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
             1f, -1f, 1f, 0f,
            -1f,  1f, 0f, 1f,
             1f,  1f, 1f, 1f,
    };
    /**
     * Bytes per vertex: four floats of four bytes each. x and y sit at offset 0, and u and v at
     * offset 8.
     */
    private static final int STRIDE = 4 * 4;

    /**
     * Identity until Blit gets a SurfaceTexture. After that it holds the last transform, which
     * later calls with a null surfaceTexture reuse.
     */
    private final float[] m_TexMatrix = new float[16];
    /**
     * Sent when Blit gets no mvpMatrix, so the quad spans the viewport from -1 to 1 on both axes.
     */
    private final float[] m_IdentityMatrix = new float[16];

    /**
     * Blit must bind the source on the same target Setup created it on, which is why the target is
     * stored beside the name.
     */
    private int m_SourceTexture;
    private int m_TextureTarget;
    /**
     * Locations are looked up once in Setup. glGetAttribLocation and glGetUniformLocation give -1
     * for a name the linked program lacks.
     */
    private int m_Program;
    private int m_PositionHandle;
    private int m_TexCoordHandle;
    private int m_MvpMatrixHandle;
    private int m_TexMatrixHandle;
    private int m_TextureHandle;
    /**
     * m_VertexArray is only read when m_bUseVertexArray is true; otherwise Blit rebinds the buffer
     * and the attributes on every frame.
     */
    private int m_VertexBuffer;
    private int m_VertexArray;
    private boolean m_bUseVertexArray;

    /**
     * Zero while there is no render target. GL never hands out 0 as a generated name, so
     * GetGlTextureHandle and DestroyRenderTarget can test these fields against zero.
     */
    private int m_FrameBuffer;
    private int m_TargetTexture;
    private int m_TargetWidth;
    private int m_TargetHeight;

    /**
     * Makes the source texture, the shader program and the quad. With image null and
     * isExternalTexture true, the source is an external OES texture that a SurfaceTexture can wrap;
     * otherwise it is a 2D texture that holds image. canUseGLBindVertexArray tells whether GL ES 3
     * vertex array objects may be used.
     */
    public void Setup(int width, int height, Bitmap image, boolean isExternalTexture, boolean canUseGLBindVertexArray)
    {
        m_TextureTarget = isExternalTexture ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        // GenTexture leaves the new texture bound, and the bitmap upload below relies on that.
        m_SourceTexture = GenTexture(m_TextureTarget);
        if (image != null)
        {
            // Uploads into level 0 of the bound texture, taking size and format from the bitmap.
            GLUtils.texImage2D(m_TextureTarget, 0, image, 0);
        }
        // Unbound so that later texture calls made elsewhere cannot change this texture.
        GLES20.glBindTexture(m_TextureTarget, 0);

        m_Program = CreateProgram(VERTEX_SHADER, isExternalTexture ? FRAGMENT_SHADER_EXTERNAL : FRAGMENT_SHADER_2D);
        m_PositionHandle = GLES20.glGetAttribLocation(m_Program, "aPosition");
        m_TexCoordHandle = GLES20.glGetAttribLocation(m_Program, "aTexCoord");
        m_MvpMatrixHandle = GLES20.glGetUniformLocation(m_Program, "uMvpMatrix");
        m_TexMatrixHandle = GLES20.glGetUniformLocation(m_Program, "uTexMatrix");
        m_TextureHandle = GLES20.glGetUniformLocation(m_Program, "uTexture");

        // glBufferData needs a direct buffer in native byte order; position(0) rewinds it after
        // put, so the upload starts at the first float.
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        m_VertexBuffer = buffers[0];
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m_VertexBuffer);
        // QUAD.length * 4 = 16 floats * 4 = 64 bytes; GL_STATIC_DRAW because the quad never
        // changes after this upload.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, QUAD.length * 4, quad, GLES20.GL_STATIC_DRAW);

        m_bUseVertexArray = canUseGLBindVertexArray;
        if (m_bUseVertexArray)
        {
            // The vertex array object keeps the attribute layout, so Blit only binds it.
            int[] arrays = new int[1];
            GLES30.glGenVertexArrays(1, arrays, 0);
            m_VertexArray = arrays[0];
            GLES30.glBindVertexArray(m_VertexArray);
            // The pointers are recorded against the buffer bound above, and the vertex array
            // object keeps that buffer reference.
            BindAttributes();
            GLES30.glBindVertexArray(0);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Both matrices start as identity; each Blit with a SurfaceTexture overwrites m_TexMatrix.
        Matrix.setIdentityM(m_TexMatrix, 0);
        Matrix.setIdentityM(m_IdentityMatrix, 0);
    }

    /**
     * The render target's colour texture once CreateRenderTarget has made one, else the source
     * texture that Setup made.
     */
    public int GetGlTextureHandle()
    {
        return m_TargetTexture != 0 ? m_TargetTexture : m_SourceTexture;
    }

    /**
     * Allocates a width x height RGBA texture and attaches it as colour attachment 0 of a new
     * framebuffer. No depth buffer is attached, since a single quad needs none. The size is kept
     * for StartRender's viewport.
     */
    public void CreateRenderTarget(int width, int height)
    {
        m_TargetWidth = width;
        m_TargetHeight = height;
        m_TargetTexture = GenTexture(GLES20.GL_TEXTURE_2D);
        // Null data only reserves storage; the contents stay undefined until the first Blit.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        m_FrameBuffer = frameBuffers[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_FrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, m_TargetTexture, 0);
        // Unbound so that Unity's own drawing still goes to the default framebuffer; StartRender
        // binds this one again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Does nothing when there is no target.
     */
    public void DestroyRenderTarget()
    {
        if (m_FrameBuffer != 0)
        {
            GLES20.glDeleteFramebuffers(1, new int[] { m_FrameBuffer }, 0);
            GLES20.glDeleteTextures(1, new int[] { m_TargetTexture }, 0);
            // With both names cleared, GetGlTextureHandle falls back to the source texture, and a
            // second call does nothing.
            m_FrameBuffer = 0;
            m_TargetTexture = 0;
        }
    }

    /**
     * Must follow CreateRenderTarget: while m_FrameBuffer is 0, this binds the default framebuffer
     * with a 0 x 0 viewport.
     */
    public void StartRender()
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, m_FrameBuffer);
        GLES20.glViewport(0, 0, m_TargetWidth, m_TargetHeight);
    }

    /**
     * Latches the newest image of surfaceTexture and draws the source texture over the whole target,
     * through mvpMatrix, or unchanged when it is null.
     */
    public void Blit(SurfaceTexture surfaceTexture, float[] mvpMatrix)
    {
        if (surfaceTexture != null)
        {
            // updateTexImage must run on the thread whose context owns m_SourceTexture. The
            // transform is read after it because the transform belongs to the image just latched.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(m_TexMatrix);
        }

        GLES20.glUseProgram(m_Program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(m_TextureTarget, m_SourceTexture);
        // Unit 0 matches the glActiveTexture call above.
        GLES20.glUniform1i(m_TextureHandle, 0);
        // Column-major matrices, so transpose is false.
        GLES20.glUniformMatrix4fv(m_MvpMatrixHandle, 1, false, mvpMatrix != null ? mvpMatrix : m_IdentityMatrix, 0);
        GLES20.glUniformMatrix4fv(m_TexMatrixHandle, 1, false, m_TexMatrix, 0);

        // With a vertex array object the layout is already stored. Without one, the buffer must be
        // bound before BindAttributes, because its offsets refer to the bound buffer.
        if (m_bUseVertexArray)
        {
            GLES30.glBindVertexArray(m_VertexArray);
        }
        else
        {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m_VertexBuffer);
            BindAttributes();
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Undone so that Unity's own rendering does not inherit attribute arrays that are enabled
        // and point into this buffer.
        if (m_bUseVertexArray)
        {
            GLES30.glBindVertexArray(0);
        }
        else
        {
            GLES20.glDisableVertexAttribArray(m_PositionHandle);
            GLES20.glDisableVertexAttribArray(m_TexCoordHandle);
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindTexture(m_TextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    public void EndRender()
    {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    // Expects the vertex buffer to be bound.
    private void BindAttributes()
    {
        GLES20.glEnableVertexAttribArray(m_PositionHandle);
        GLES20.glVertexAttribPointer(m_PositionHandle, 2, GLES20.GL_FLOAT, false, STRIDE, 0);
        GLES20.glEnableVertexAttribArray(m_TexCoordHandle);
        GLES20.glVertexAttribPointer(m_TexCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE, 2 * 4);
    }

    // Leaves the new texture bound.
    private static int GenTexture(int target)
    {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /**
     * A failed link is only logged with its info log; the program name is still returned, and
     * Setup goes on with it. CompileShader likewise returns a shader whose compile failed, and
     * that failure then shows up at link time.
     */
    private static int CreateProgram(String vertexSource, String fragmentSource)
    {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, CompileShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, CompileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
        {
            Log.e("Unity", "Render: program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int CompileShader(int type, String source)
    {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE)
        {
            Log.e("Unity", "Render: shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
