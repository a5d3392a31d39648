/*
 * Draws expanding, fading circles behind the hotspot switch and places one small CircleView per
 * connected client around the centre. init reads styled attributes, adds rippleCount RippleCircle
 * children and builds one AnimatorSet with three staggered animators per circle. startRipple and
 * stopRipple start and end that set and toggle the running flag. While running, updateClients
 * syncs the circleViews map, keyed by hardware address, with each ARP snapshot. onLayout centres
 * the switches and puts each client circle at its stored offset, and stopRipple removes every
 * client circle.
 */
package com.bratedex.wifihotspot;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class TRippleViewGroup extends RelativeLayout {
    private RelativeLayout.LayoutParams layoutParams;
    private ArrayList<RippleCircle> ripples = new ArrayList<>();
    private Paint paint;
    private int rippleColor;
    private float strokeWidth;
    private float radius;
    private int duration;
    private int rippleCount;
    private int delay;
    private AnimatorSet animatorSet;
    private float scale;
    private ArrayList<Animator> animators;
    private int style;
    /**
     * Only startRipple and stopRipple set this, and updateClients ignores snapshots while it is
     * false.
     */
    private boolean running = false;
    /**
     * Client circles keyed by the address string passed to addClient. The removal loop in
     * updateClients compares keys ignoring case, but containsKey in its second loop is
     * case-sensitive.
     */
    private HashMap<String, CircleView> circleViews = new HashMap<>();


    private static final String logTag = TRippleViewGroup.class.getSimpleName();

    public TRippleViewGroup(Context context) {
        super(context);
    }

    public TRippleViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TRippleViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        // In the layout editor no attributes, paint or animators are set up.
        if (isInEditMode())
            return;
        if (attrs == null){
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
        rippleColor = typedArray.getColor(R.styleable.RippleBackground_rb_color, getResources().getColor(R.color.rippelColor));
        strokeWidth = typedArray.getDimension(R.styleable.RippleBackground_rb_strokeWidth, getResources().getDimension(R.dimen.rippleStrokeWidth));
        radius = typedArray.getDimension(R.styleable.RippleBackground_rb_radius, getResources().getDimension(R.dimen.rippleRadius));
        duration = typedArray.getInt(R.styleable.RippleBackground_rb_duration, 3000);
        rippleCount = typedArray.getInt(R.styleable.RippleBackground_rb_rippleAmount, 6);
        scale = typedArray.getFloat(R.styleable.RippleBackground_rb_scale, 2f);
        style = typedArray.getInt(R.styleable.RippleBackground_rb_type, 0);
        typedArray.recycle();

        // Spreads the starts evenly over one cycle, for example 3000 / 6 = 500 ms with the
        // defaults. A ripple count of 0 makes this integer division throw ArithmeticException.
        delay = duration / rippleCount;
        paint = new Paint();
        paint.setAntiAlias(true);
        // style 0 draws filled ripples, anything else draws outlines
        if(style == 0){
            strokeWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        }else{
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(rippleColor);

        // Sizes each ripple box to the full circle plus stroke, for example 128 x 128 for a radius
        // of 64 with fill style. onLayout later stretches each ripple to the whole group.
        layoutParams = new RelativeLayout.LayoutParams((int)(2 * (radius + strokeWidth)), (int)(2 * (radius + strokeWidth)));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animators = new ArrayList<>();

        // Circle i starts i * delay ms late. Its ScaleX and ScaleY grow from 0 to scale while its
        // alpha falls from 1 to 0 over duration, and this restarts forever, so a new ring appears
        // every delay.
        for (int i = 0; i < rippleCount; i++){
            RippleCircle rippleView = new RippleCircle(getContext());
            addView(rippleView, layoutParams);
            ripples.add(rippleView);
            ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(rippleView, "ScaleX", 0f, scale);
            scaleXAnim.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnim.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnim.setStartDelay(i * delay);
            scaleXAnim.setDuration(duration);
            animators.add(scaleXAnim);
            ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(rippleView, "ScaleY", 0f, scale);
            scaleYAnim.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnim.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnim.setStartDelay(i * delay);
            scaleYAnim.setDuration(duration);
            animators.add(scaleYAnim);
            ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rippleView, "Alpha", 1f, 0f);
            alphaAnim.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnim.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnim.setStartDelay(i * delay);
            alphaAnim.setDuration(duration);
            animators.add(alphaAnim);
        }
        // playTogether starts every animator at once, and each still waits out its own start
        // delay.
        animatorSet.playTogether(animators);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ripples fill the whole group, and RippleCircle.onDraw derives its radius from the size
        // given here.
        for (RippleCircle rippleView:ripples){
            rippleView.layout(0, 0, getWidth(), getHeight());
        }
        // Both switch views must be children of this group, or findViewById returns null and this
        // throws. Each is centred by its measured size, so a 100 x 100 image in a 400 x 400 group
        // gets the bounds 150,150 to 250,250.
        View switchOff = findViewById(R.id.switch_off);
        switchOff.layout(getMeasuredWidth()/2 - switchOff.getMeasuredWidth()/2, getMeasuredHeight()/2 - switchOff.getMeasuredHeight()/2,
                getMeasuredWidth()/2 + switchOff.getMeasuredWidth()/2, getMeasuredHeight()/2 + switchOff.getMeasuredHeight()/2);

        View switchOn = findViewById(R.id.switch_on);
        switchOn.layout(getMeasuredWidth()/2 - switchOn.getMeasuredWidth()/2, getMeasuredHeight()/2 - switchOn.getMeasuredHeight()/2,
                getMeasuredWidth()/2 + switchOn.getMeasuredWidth()/2, getMeasuredHeight()/2 + switchOn.getMeasuredHeight()/2);

        int count = getChildCount();
        for(int i=0; i<count; i++){

            View child = getChildAt(i);
            // Ripples and switches are already placed. Only CircleView children are positioned,
            // with their stored offset as the top-left corner and their measured size.
            if (child instanceof RippleCircle || child.getId() == R.id.switch_off || child.getId() == R.id.switch_on){
                continue;
            }
            if (child instanceof CircleView){
                CircleView circle = (CircleView)child;
                child.layout((int)circle.getDisX(), (int)circle.getDisY(), (int)(circle.getDisX() + child.getMeasuredWidth()), (int)(circle.getDisY() + child.getMeasuredHeight()));
            }
        }
    }

    /**
     * The ip is captured when the circle is created, so the dialog keeps showing it even if a
     * later snapshot lists a new IP for the same address.
     */
    public void addClient(final String mac, final String ip){
        CircleView circle = new CircleView(getContext());
        circle.setPaintColor(getResources().getColor(R.color.bg_color_pink));
        circleViews.put(mac, circle);
        circle.setClickable(true);
        circle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(String.format("MAC: %s\nIP: %s", mac, ip));
                builder.setTitle(getResources().getString(R.string.client_info_popup_title));
                builder.setInverseBackgroundForced(true);
                AlertDialog macDialog = builder.create();
                macDialog.show();
            }
        });
        // This is half the shorter side; for example, 600 x 800 gives 300. The view must already
        // be laid out, because with a zero size 2/halfSide divides by zero.
        int halfSide = Math.min(getHeight(), getWidth())/2;

        Random distanceGen = new Random();
        Random angleGen = new Random();

        // 2/halfSide is integer division and is 0 once halfSide exceeds 2, so the bound is
        // halfSide. For halfSide 300 the distance falls between 100 and 399.
        int distance = halfSide/3 + distanceGen.nextInt(halfSide - 2/halfSide);
        // The angle ranges from 0 to 299 degrees.
        int angle = angleGen.nextInt(300);
        // This is a point on a circle of radius distance centred at (distance, distance); for
        // example, 200 at 90 degrees gives (0, 200).
        double disX = distance - Math.sin(Math.toRadians(angle))*distance;
        double disY = distance - Math.cos(Math.toRadians(angle))*distance;
        circle.setDisX((float)disX);
        circle.setDisY((float)disY);
        // The circle is not positioned until onLayout runs, which the requestLayout call in
        // updateClients triggers.
        addView(circle);

    }

    /**
     * Addresses that have no circle are ignored.
     */
    public void removeClient(String mac){
        if (circleViews.containsKey(mac)) {
            removeView(circleViews.get(mac));
            circleViews.remove(mac);
        }
    }

    public void updateClients(ArrayList<WifiHotspotManager.ArpEntry> clients){
        // While not running, snapshots are dropped, so circles appear only after startRipple.
        if (isRunning()) {
            boolean recognized = false;
            // The first pass removes circles whose address is absent from the snapshot, comparing
            // ignoring case. The iterator's remove keeps the map walk valid.
            for (Iterator<Map.Entry<String, CircleView>> it = circleViews.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, CircleView> entry = it.next();
                recognized = false;
                for (WifiHotspotManager.ArpEntry item : clients) {
                    if (entry.getKey().equalsIgnoreCase(item.hwAddress)) {
                        recognized = true;
                        break;
                    }
                }
                if (!recognized) {
                    removeView(entry.getValue());
                    it.remove();
                }
            }
            // Adds an address not yet in the map when its flags equal 0x2 ignoring case and its ip
            // is not exactly 192.168.3.1. Otherwise, an entry that is unreachable or has other
            // flags loses its circle. For example, a known address with flags 0x0 is removed,
            // while a new one with flags 0x2 and reachable false is still added because the first
            // test wins.
            for (WifiHotspotManager.ArpEntry item : clients) {
                if ((!circleViews.containsKey(item.hwAddress) && item.flags.equalsIgnoreCase("0x2")) && !item.ip.equals("192.168.3.1"))
                    addClient(item.hwAddress, item.ip);
                else if(!item.reachable || !item.flags.equalsIgnoreCase("0x2") ) {
                    removeClient(item.hwAddress);
                }
            }
            requestLayout();
        }
    }

    public void startRipple(){
        if(!isRunning()) {
            // Ripples start INVISIBLE from their constructor and are made visible here.
            for (RippleCircle rippleView : ripples) {
                rippleView.setVisibility(View.VISIBLE);
            }

            animatorSet.start();
            running = true;
        }
    }

    public void stopRipple(){
        if (isRunning()){
            // end() moves each animator to its end value, leaving alpha at 0, so the ripples
            // disappear although they stay VISIBLE.
            animatorSet.end();
            running = false;
        }
        // Client circles are removed even when the ripple was not running, so the next start
        // rebuilds them from fresh snapshots.
        for (CircleView item:circleViews.values()){
            removeView(item);
        }
        circleViews.clear();
    }

    public boolean isRunning(){
        return running;
    }

    /**
     * One ring, drawn with the group's shared paint and strokeWidth.
     */
    private class RippleCircle extends View{
        public RippleCircle(Context context) {
            super(context);
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The radius is half the shorter side minus the stroke, which keeps an outline inside
            // the view, for example 150 for 300 x 400 with fill style, where strokeWidth is 0.
            int radius = Math.min(getWidth(), getHeight())/2;
            canvas.drawCircle(getWidth()/2, getHeight()/2, radius - strokeWidth, paint);
        }
    }
}
