/*
 * Gathers static functions that each pass their arguments straight to b0 or c0 and return that
 * result, so all behavior and exceptions come from those classes. The m0-returning functions
 * accept a file, output stream, socket or path, and the o0-returning functions accept a file,
 * input stream, socket or path. c turns an m0 into an n, and d turns an o0 into an o.
 */
package f;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.OpenOption;
import java.nio.file.Path;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

@kotlin.g0(bv = {1, 0, 3}, d1 = {"f/b0", "f/c0"}, d2 = {}, k = 4, mv = {1, 4, 0})
public final class a0 {
    @g.c.a.d_2
    public static final n c(@g.c.a.d_2 m0 m) {
        return c0.b(m);
    }

    @g.c.a.d_2
    public static final o d(@g.c.a.d_2 o0 o) {
        return c0.c(o);
    }

    @kotlin.x2.h(name = "blackhole")
    @g.c.a.d_2
    public static final m0 b() {
        return c0.a();
    }

    // Returns whatever boolean b0.d gives for the AssertionError.
    public static final boolean e(@g.c.a.d_2 AssertionError e) {
        return b0.d(e);
    }

    @g.c.a.d_2
    public static final m0 a(@g.c.a.d_2 File file) throws FileNotFoundException {
        return b0.b(file);
    }

    @g.c.a.d_2
    @kotlin.x2.i
    public static final m0 g(@g.c.a.d_2 File file, boolean append) throws FileNotFoundException {
        return b0.f(file, append);
    }

    // f is k with append false. The 1 and null are passed on to b0.j unchanged.
    @kotlin.x2.i
    @g.c.a.d_2
    public static final m0 f(@g.c.a.d_2 File file) throws FileNotFoundException {
        return k(file, false, 1, null);
    }

    // k goes to b0.j with all four arguments, not through g.
    public static m0 k(File f, boolean append, int i, Object o) throws FileNotFoundException {
        return b0.j(f, append, i, o);
    }

    @g.c.a.d_2
    public static final m0 h(@g.c.a.d_2 OutputStream stream) {
        return b0.g(stream);
    }

    @g.c.a.d_2
    public static final m0 i(@g.c.a.d_2 Socket socket) throws IOException {
        return b0.h(socket);
    }

    // IgnoreJRERequirement tells the animal-sniffer check to skip the java.nio.file types used
    // here. The same holds for o below.
    @g.c.a.d_2
    @IgnoreJRERequirement
    public static final m0 j(@g.c.a.d_2 Path path, @g.c.a.d_2 OpenOption... options) throws IOException {
        return b0.i(path, options);
    }

    @g.c.a.d_2
    public static final o0 l(@g.c.a.d_2 File file) throws FileNotFoundException {
        return b0.k(file);
    }

    @g.c.a.d_2
    public static final o0 m(@g.c.a.d_2 InputStream stream) {
        return b0.l(stream);
    }

    @g.c.a.d_2
    public static final o0 n(@g.c.a.d_2 Socket socket) throws IOException {
        return b0.m(socket);
    }

    @g.c.a.d_2
    @IgnoreJRERequirement
    public static final o0 o(@g.c.a.d_2 Path path, @g.c.a.d_2 OpenOption... options) throws IOException {
        return b0.n(path, options);
    }
}
