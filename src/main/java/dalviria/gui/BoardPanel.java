package dalviria.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.font.FontRenderContext;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Timer;

import dalviria.engine.BilliardEngine;
import dalviria.engine.PhysicsEngine;
import dalviria.model.Ball;
import dalviria.model.Table;

/**
 * Table "2.5D": the play surface is drawn with a simple perspective projection
 * (far edge at the top of the panel, near edge at the bottom).
 * The shot direction is aimed with the mouse. Once the shot is sent to the engine,
 * the returned sequence of frames is played back.
 */
public class BoardPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /** Width reduction of the far edge relative to the near edge. */
    private static final double FAR_SCALE = 0.60;
    private static final int PADDING = 34;
    /** Duration of a displayed frame (~60 fps). */
    private static final int ANIM_STEP_MS = 1000 / 60;
    /** Maximum number of frames taken for an animation (we subsample if necessary). */
    private static final int MAX_ANIM_FRAMES = 240;

    private BilliardEngine engine;
    private boolean interactionEnabled;

    private double aimAngle;
    private double power = 0.6;

    private PhysicsEngine.Frame animFrame;
    private Timer animTimer;

    public BoardPanel() {
        setBackground(Theme.BG_TOP);
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                updateAim(e.getPoint());
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // the aim is kept when the mouse leaves the panel
            }
        });
    }

    public void setEngine(BilliardEngine engine) {
        this.engine = engine;
        // A running playback of the previous engine is stopped, so its completion callback never
        // runs, and its frame is dropped so the new balls are drawn.
        if (animTimer != null) animTimer.stop();
        this.animFrame = null;
        repaint();
    }

    public void setInteractionEnabled(boolean enabled) {
        this.interactionEnabled = enabled;
        repaint();
    }

    public boolean isAnimating() {
        return animTimer != null && animTimer.isRunning();
    }

    public double getAimAngle() {
        return aimAngle;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public double getPower() {
        return power;
    }

    /**
     * Plays back the frames received from the engine and calls onComplete after the last frame.
     */
    public void playShotAnimation(List<PhysicsEngine.Frame> frames, Runnable onComplete) {
        // Null or empty frames complete immediately, so the caller's turn loop still continues.
        if (frames == null || frames.isEmpty()) {
            if (onComplete != null) onComplete.run();
            return;
        }
        List<PhysicsEngine.Frame> playback = reduceFrames(frames);
        // A single-element array lets the anonymous listener advance the index.
        final int[] idx = new int[] { 0 };
        // The first frame is shown immediately. The listener increments before reading, so frame 0
        // is not shown twice, and each later frame lasts one timer tick.
        animFrame = playback.get(0);
        repaint();
        animTimer = new Timer(ANIM_STEP_MS, null);
        animTimer.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                idx[0]++;
                // After the final frame's tick, animFrame is cleared so drawing falls back to the
                // balls' own state. Only then is onComplete run.
                if (idx[0] >= playback.size()) {
                    animTimer.stop();
                    animFrame = null;
                    repaint();
                    if (onComplete != null) onComplete.run();
                } else {
                    animFrame = playback.get(idx[0]);
                    repaint();
                }
            }
        });
        animTimer.start();
    }

    private static List<PhysicsEngine.Frame> reduceFrames(List<PhysicsEngine.Frame> frames) {
        if (frames.size() <= MAX_ANIM_FRAMES) return frames;
        // The stride rounds up so the sample never exceeds the cap. For example, 1000 frames give
        // stride 5 and indices 0, 5, ..., 995, which is 200 frames before the final one is
        // appended.
        int stride = (int) Math.ceil((double) frames.size() / MAX_ANIM_FRAMES);
        List<PhysicsEngine.Frame> reduced = new ArrayList<>();
        for (int i = 0; i < frames.size(); i += stride) {
            reduced.add(frames.get(i));
        }
        // always keep the final frame (final state)
        PhysicsEngine.Frame last = frames.get(frames.size() - 1);
        // This is a reference comparison: the final frame is appended only when the stride skipped
        // it. With 481 frames, stride 3 already lands on index 480, so nothing is added. The
        // result holds at most MAX_ANIM_FRAMES + 1 frames.
        if (reduced.get(reduced.size() - 1) != last) {
            reduced.add(last);
        }
        return reduced;
    }

    // ------------------------------------------------------------------ Layout

    private static final class Metrics {
        double originX;
        double originY;
        double tableWidthPx;
        double tableHeightPx;
    }

    private Metrics metrics() {
        Metrics m = new Metrics();
        m.originX = PADDING;
        m.originY = PADDING;
        // Each dimension is at least 50 px, so the projection and its inverse never divide by zero
        // or a negative size on a tiny panel.
        m.tableWidthPx = Math.max(50, getWidth() - PADDING * 2);
        m.tableHeightPx = Math.max(50, getHeight() - PADDING * 2);
        return m;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /** Perspective scale at depth t (0 = far edge, 1 = near edge). */
    private static double widthScaleAt(double depthT) {
        // The scale is linear from FAR_SCALE at the far edge to 1 at the near edge; depth 0.5
        // gives 0.8.
        return FAR_SCALE + (1.0 - FAR_SCALE) * depthT;
    }

    /** Projects a table point (tableX in [0,500], tableY in [0,1000]) to screen coordinates. */
    private double[] toScreen(double tableX, double tableY, Metrics m) {
        // Depth is clamped, so any tableY outside [0, 1000] lands on the far or near edge row and
        // only x keeps extending. With tableWidthPx 600, the point (500, 0) gives halfW 180,
        // centerX 334 and sx 514.
        double depthT = clamp01(tableY / Table.LENGTH);
        double wScale = widthScaleAt(depthT);
        double halfW = (m.tableWidthPx / 2.0) * wScale;
        double centerX = m.originX + m.tableWidthPx / 2.0;
        double xt = (tableX / Table.WIDTH) - 0.5; // in [-0.5, 0.5] on the table
        double sx = centerX + xt * 2.0 * halfW;
        double sy = m.originY + depthT * m.tableHeightPx;
        return new double[] { sx, sy };
    }

    /** Screen radius of a table radius at the depth corresponding to tableY. */
    private double toScreenRadius(double tableY, double baseRadius, Metrics m) {
        double depthT = clamp01(tableY / Table.LENGTH);
        double wScale = widthScaleAt(depthT);
        // 500 table units span the row width at that depth. With tableWidthPx 600, the far edge
        // gives 0.72 px per unit, so a 30-unit pocket is drawn at 21.6 px.
        double pxPerUnit = (m.tableWidthPx * wScale) / Table.WIDTH;
        return baseRadius * pxPerUnit;
    }

    /** Inverse projection: screen -> table (approximate at the depth of the point). */
    private double[] toTable(double screenX, double screenY, Metrics m) {
        double depthT = clamp01((screenY - m.originY) / m.tableHeightPx);
        double tableY = depthT * Table.LENGTH;
        double wScale = widthScaleAt(depthT);
        double halfW = (m.tableWidthPx / 2.0) * wScale;
        double centerX = m.originX + m.tableWidthPx / 2.0;
        double xt = 0.5 + ((screenX - centerX) / (2.0 * halfW));
        double tableX = xt * Table.WIDTH;
        return new double[] { tableX, tableY };
    }

    private void updateAim(Point p) {
        // The aim follows the mouse only on an enabled turn with no playback running. When the cue
        // ball is pocketed, the previous angle is kept.
        if (!interactionEnabled || engine == null || isAnimating()) {
            return;
        }
        // Slot 0 holds the cue ball, here and throughout drawing.
        Ball cue = engine.getBallsById()[0];
        if (cue.pocketed) {
            return;
        }
        double[] t = toTable(p.getX(), p.getY(), metrics());
        // The angle is taken in table coordinates, not screen coordinates, so the perspective does
        // not skew the shot direction. Table y grows toward the near edge.
        aimAngle = Math.atan2(t[1] - cue.y, t[0] - cue.x);
        repaint();
    }

    // ------------------------------------------------------------------ Drawing

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawing happens on a copy of the context so the hints, strokes and clips set below do
        // not affect other painting. The copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Metrics m = metrics();
        drawTable(g2, m);
        if (engine != null) {
            drawAimGuide(g2, m);
            drawBalls(g2, m);
        }
        g2.dispose();
    }

    private void drawTable(Graphics2D g2, Metrics m) {
        double railMargin = 46;
        // wood frame
        Polygon rail = new Polygon();
        addScreenPoint(rail, -railMargin, -railMargin * 0.6, m);
        addScreenPoint(rail, Table.WIDTH + railMargin, -railMargin * 0.6, m);
        addScreenPoint(rail, Table.WIDTH + railMargin, Table.LENGTH + railMargin, m);
        addScreenPoint(rail, -railMargin, Table.LENGTH + railMargin, m);
        g2.setColor(Theme.RAIL_WOOD);
        g2.fillPolygon(rail);
        g2.setColor(Theme.RAIL_WOOD_LIGHT);
        g2.setStroke(new BasicStroke(3f));
        g2.drawPolygon(rail);

        // felt
        Polygon felt = new Polygon();
        addScreenPoint(felt, 0, 0, m);
        addScreenPoint(felt, Table.WIDTH, 0, m);
        addScreenPoint(felt, Table.WIDTH, Table.LENGTH, m);
        addScreenPoint(felt, 0, Table.LENGTH, m);
        g2.setColor(Theme.FELT);
        g2.fillPolygon(felt);
        g2.setColor(Theme.FELT_LIGHT);
        g2.setStroke(new BasicStroke(1.5f));
        g2.drawPolygon(felt);

        // pockets
        for (double[] pocket : Table.pockets()) {
            // The pocket radius is 30 table units, scaled for the pocket's depth.
            double[] s = toScreen(pocket[0], pocket[1], m);
            double r = toScreenRadius(pocket[1], Table.POCKET_RADIUS, m);
            g2.setColor(Theme.POCKET);
            g2.fillOval((int) (s[0] - r), (int) (s[1] - r), (int) (r * 2), (int) (r * 2));
        }
    }

    private void addScreenPoint(Polygon poly, double tableX, double tableY, Metrics m) {
        double[] s = toScreen(tableX, tableY, m);
        poly.addPoint((int) Math.round(s[0]), (int) Math.round(s[1]));
    }

    private void drawAimGuide(Graphics2D g2, Metrics m) {
        if (!interactionEnabled || isAnimating()) {
            return;
        }
        Ball[] balls = engine.getBallsById();
        Ball cue = balls[0];
        if (cue.pocketed) {
            return;
        }
        double dx = Math.cos(aimAngle);
        double dy = Math.sin(aimAngle);

        // drawn guide line: stops at the table boundary or at the first ball on the path
        double maxDist = rayDistance(cue.x, cue.y, dx, dy, balls);
        Polygon guide = new Polygon();
        // A straight line on the table does not stay straight on screen, because the horizontal
        // scale changes with depth; 25 sampled points (i = 0..24) trace the projected curve.
        int samples = 24;
        for (int i = 0; i <= samples; i++) {
            double t = maxDist * i / samples;
            addScreenPoint(guide, cue.x + dx * t, cue.y + dy * t, m);
        }
        g2.setColor(new Color(Theme.ACCENT.getRed(), Theme.ACCENT.getGreen(), Theme.ACCENT.getBlue(), 180));
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1f,
                new float[] { 6f, 8f }, 0f));
        g2.drawPolyline(guide.xpoints, guide.ypoints, guide.npoints);

        // small cue that shows the aiming angle (placed behind the ball)
        double backX = cue.x - dx * 70.0;
        double backY = cue.y - dy * 70.0;
        double gapX = cue.x - dx * 28.5;
        double gapY = cue.y - dy * 28.5;
        double[] s1 = toScreen(backX, backY, m);
        double[] s2 = toScreen(gapX, gapY, m);
        g2.setColor(new Color(200, 168, 120));
        g2.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.drawLine((int) s1[0], (int) s1[1], (int) s2[0], (int) s2[1]);
    }

    /**
     * Distance of the trajectory until the first boundary or ball encountered (simple
     * approximation, stepwise scan).
     */
    private double rayDistance(double x, double y, double dx, double dy, Ball[] balls) {
        // The scan advances 3 units at a time and stops at the first sample within 29 units of
        // another ball's center. The returned distance can therefore lie up to 3 units past that
        // threshold. Leaving the playable bounds ends the scan at once. If nothing is hit, 500
        // steps end at 1500.
        double step = 3.0;
        double maxDist = 1500;
        double travelled = 0;
        while (travelled < maxDist) {
            double px = x + dx * travelled;
            double py = y + dy * travelled;
            if (!Table.isWithinPlayableBounds(px, py)) {
                return Math.max(0, travelled);
            }
            for (Ball b : balls) {
                // The cue ball (id 0) is skipped because the ray starts at its own center.
                // Pocketed balls are skipped too.
                if (b == null || b.pocketed || b.id == 0) {
                    continue;
                }
                double ddx = b.x - px;
                double ddy = b.y - py;
                if (Math.sqrt(ddx * ddx + ddy * ddy) < 29.0) {
                    return travelled;
                }
            }
            travelled += step;
        }
        return maxDist;
    }

    private void drawBalls(Graphics2D g2, Metrics m) {
        Ball[] balls = engine.getBallsById();
        // sort by increasing depth so the far balls are drawn first
        // Indices are sorted instead of balls so each one stays the id used into the frame arrays.
        // Smaller y is farther away, so far balls paint first and nearer ones overlap them. Null
        // slots sort first with depth -1 and are then skipped.
        Integer[] order = new Integer[balls.length];
        for (int i = 0; i < balls.length; i++) order[i] = i;
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(depthOf(balls, a), depthOf(balls, b));
            }
        });

        for (int id : order) {
            Ball ball = balls[id];
            if (ball == null) continue;
            boolean visible = !ball.pocketed;
            double x = ball.x, y = ball.y;
            // During playback, the frame's position and visibility replace the ball's own fields.
            if (animFrame != null) {
                visible = animFrame.visible[id];
                x = animFrame.x[id];
                y = animFrame.y[id];
            }
            if (!visible) continue;
            drawBall(g2, m, ball, x, y);
        }
    }

    private double depthOf(Ball[] balls, int id) {
        Ball b = balls[id];
        if (b == null) return -1;
        // Depth must come from the same source as the drawn position (the frame during playback).
        // Otherwise the painting order would disagree with where the balls appear.
        return (animFrame != null) ? animFrame.y[id] : b.y;
    }

    private void drawBall(Graphics2D g2, Metrics m, Ball ball, double tableX, double tableY) {
        double[] s = toScreen(tableX, tableY, m);
        double r = toScreenRadius(tableY, ball.radius, m);
        double cx = s[0];
        double cy = s[1];

        // contact shadow
        g2.setColor(new Color(0, 0, 0, 90));
        // The shadow is a flattened ellipse shifted down and to the right of the ball center.
        g2.fill(new Ellipse2D.Double(cx - r * 0.9 + r * 0.18, cy - r * 0.55 + r * 0.32, r * 1.8, r * 1.1));

        Color base = new Color(ball.colorRgb);
        boolean stripe = Ball.isStripe(ball.id);

        // ball outline, also used as clip for the stripe and the shading
        Shape circle = new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2);
        Shape oldClip = g2.getClip();

        // The cue ball and striped balls have a cream body. Stripes add a band of the ball's
        // color, 0.84 r tall, clipped to the circle.
        Color bodyColor = (ball.id == 0) ? new Color(0xF6, 0xF2, 0xE6)
                : (stripe ? new Color(0xF6, 0xF2, 0xE6) : base);
        g2.setColor(bodyColor);
        g2.fill(circle);

        if (stripe) {
            g2.setClip(circle);
            g2.setColor(base);
            g2.fill(new Rectangle2D.Double(cx - r, cy - r * 0.42, r * 2, r * 0.84));
            g2.setClip(oldClip);
        }

        // numeric pad for the colored balls
        if (ball.id != 0 && r > 5.5) {
            double numR = r * 0.42;
            g2.setColor(new Color(0xF6, 0xF2, 0xE6));
            Ellipse2D.Double numCircle = new Ellipse2D.Double(cx - numR, cy - numR, numR * 2, numR * 2);
            g2.fill(numCircle);
            g2.setColor(Theme.TEXT_DARK);
            String label = String.valueOf(ball.id);
            Font f = new Font("SansSerif", Font.BOLD, (int) Math.max(7, numR * 1.15));
            g2.setFont(f);
            FontRenderContext frc = g2.getFontRenderContext();
            Rectangle2D b = f.getStringBounds(label, frc);
            // Adding a third of the string height to the baseline roughly centers the digits
            // vertically on the pad.
            g2.drawString(label, (float) (cx - b.getWidth() / 2), (float) (cy + b.getHeight() / 3));
        }

        // highlight / shading (sphere effect)
        g2.setClip(circle);
        float hx = (float) (cx - r * 0.35);
        float hy = (float) (cy - r * 0.40);
        // RadialGradientPaint rejects a non-positive radius with an exception. Catching it lets
        // painting continue, and the clip is restored below either way.
        try {
            RadialGradientPaint shade = new RadialGradientPaint(
                    new Point2D.Float(hx, hy), (float) (r * 2.1),
                    new float[] { 0f, 0.55f, 1f },
                    new Color[] { new Color(255, 255, 255, 130), new Color(255, 255, 255, 0), new Color(0, 0, 0, 90) },
                    MultipleGradientPaint.CycleMethod.NO_CYCLE);
            g2.setPaint(shade);
            g2.fill(circle);
        } catch (RuntimeException ignored) {
            // fallback: no gradient if zero or degenerate radius
        }
        g2.setClip(oldClip);

        // outline
        g2.setColor(new Color(0, 0, 0, 110));
        g2.setStroke(new BasicStroke(1f));
        g2.draw(circle);
    }
}
