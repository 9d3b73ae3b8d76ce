package com.evdavan.view;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import b.b.a.a.j.b_2;
import b.b.a.a.k.i;
import b.b.a.a.k.k;
import b.b.a.a.k.l;

public class GradientBarRenderer extends b_2{

    public GradientBarRenderer(b.b.a.a.e.a.a_2 chart, b.b.a.a.a.a_2 animator, l viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }

    /**
     * Reused for every shadow bar, so drawing allocates no rectangle per bar.
     */
    private final RectF bounds = new RectF();

    @Override
    protected void n(Canvas c, b.b.a.a.e.b.a_2 dataSet, int index) {

        i trans = this.h.a(dataSet.a1());

        this.l.setColor(dataSet.v());
        this.l.setStrokeWidth(k.e(dataSet.F()));

        // The border pass runs only for a positive stroke width; zero or less draws no border.
        final boolean drawBorder = dataSet.F() > 0.f;

        float phaseX = b_4.h();
        float phaseY = b_4.i();

        if (this.h.b()) {
            this.k_2.setColor(dataSet.l0());

            float halfBarWidth = this.h.getBarData().Q() / 2f;
            // The number of bars grows with the animation phase. For example, 10 entries at phase
            // 0.35 give ceil(3.5) = 4 shadow bars. The cap keeps the index within the entry count.
            int visibleBarCount = (int)Math.ceil((float)dataSet.e1() * phaseX);
            visibleBarCount = Math.min(visibleBarCount, dataSet.e1());

            for (int i = 0; i < visibleBarCount; i++) {
                float x = dataSet.X(i).o();
                this.bounds.left = x - halfBarWidth;
                this.bounds.right = x + halfBarWidth;
                trans.t(this.bounds);
                // This uses the same skip-or-stop pattern as the bar loop below. The vertical
                // extent comes from a_5, not from the entry value.
                if (this.a_5.I(this.bounds.right)) {
                    if (!this.a_5.J(this.bounds.left)) {
                        break;
                    }
                    this.bounds.top = this.a_5.j();
                    this.bounds.bottom = this.a_5.f();
                    c.drawRect(this.bounds, this.k_2);
                }
            }
        }

        b.b.a.a.b.b_2 buffer = this.j[index];
        buffer.e(phaseX, phaseY);
        buffer.k(index);
        buffer.l(this.h.f(dataSet.a1()));
        buffer.j(this.h.getBarData().Q());
        buffer.a(dataSet);
        trans.o(buffer.b);

        boolean isSingleColor = dataSet.B0().size() == 1;

        if (isSingleColor) {
            this.c.setColor(dataSet.g1());
        }

        // The buffer holds four floats per bar (left, top, right, bottom), so j / 4 is the entry
        // index; for example, j = 8 is entry 2.
        for(int j = 0; j < buffer.f(); j += 4) {
            // bars left of the visible area are skipped, the first one right of it ends the loop
            if (!this.a_5.I(buffer.b[j + 2])) {
                continue;
            }

            if (this.a_5.J(buffer.b[j])) {
                // Each entry's b() must be a non-null Integer, or the cast or unboxing throws.
                // With several colors, the per-index color replaces it.
                int k = (Integer) dataSet.X(j/4).b();
                this.c.setColor(k);
                if (!isSingleColor) {
                    this.c.setColor(dataSet.d0(j / 4));
                }

                if (dataSet.M() != null) {
                    b.b.a.a.i.a_2 gradient = dataSet.M();
                    // The gradient runs vertically from the bar's bottom to its top. When both
                    // gradients are present, the per-entry one set below wins.
                    this.c.setShader(new LinearGradient(buffer.b[j],buffer.b[j+3],buffer.b[j],buffer.b[j + 1],
                            gradient.b(), gradient.a(), Shader.TileMode.MIRROR));
                }

                if (dataSet.N0() != null) {
                    this.c.setShader(new LinearGradient(buffer.b[j],buffer.b[j+3],buffer.b[j],buffer.b[j + 1],
                            dataSet.m1(j/4).b(), dataSet.m1(j/4).a(), Shader.TileMode.MIRROR));
                }

                // The fill is drawn before the border, so the border stays on top.
                c.drawRect(buffer.b[j], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3], this.c);
                if (drawBorder) {
                    c.drawRect(buffer.b[j], buffer.b[j + 1], buffer.b[j + 2], buffer.b[j + 3], this.l);
                }

            } else {
                break;
            }
        }
    }
}
