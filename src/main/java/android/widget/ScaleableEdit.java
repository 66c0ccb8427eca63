/*
 * An EditText whose padding, background and text size go through a lazily made Scaler, with
 * helpers that append or mark text with spans. A text size in any unit is converted to pixels and
 * kept unscaled in mTextSize, and the Scaler's horizontal scaling of it is what gets applied. The
 * span helpers take their ranges from the text length before and after an append, or from regex
 * matches, and always use exclusive-exclusive flags. The keyboard is hidden when focus leaves,
 * unless autoHideKeyboard is false in the layout.
 */
package android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weldanex.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syrinor.java.Invoker;

public class ScaleableEdit extends EditText implements Interfaces.IScaleableView{
	private Scaler vm;
	private float mTextSize;
	private boolean bAutoHideKeyboard;
		
	public ScaleableEdit(Context context) {
		this(context, null);
	}

	public ScaleableEdit(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ScaleableEdit(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    vm.setAttrs(attrs, defStyle);
	    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaleableEdit, defStyle, 0);
	    // Defaults to true, so the keyboard is hidden on focus loss unless the attribute says
	    // otherwise.
	    bAutoHideKeyboard = typedArray.getBoolean(R.styleable.ScaleableEdit_autoHideKeyboard, true);
		typedArray.recycle();
	}
		
	public void appendHtml(String src){
		append(Html.fromHtml(src));
	}
	
	public void appendImage(Drawable d){
		// "*" is the placeholder text that the image span covers.
		appendImage("*",d);
	}
	
	public void appendImage(String src, Drawable d){
		// An ImageSpan draws using the drawable's bounds, so these are set to the drawable's
		// intrinsic size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		appendWithSpan(src, new ImageSpan(d));
	}
	
	public void appendSwitchSpan(CharSequence text, Object span1, Object span2){
		appendSwitchSpan(text, span1, span2, null);
	}

	public void appendSwitchSpan(CharSequence text, final Object span1, final Object span2, final Invoker onSwitchListener){
		// start and end bracket just the appended text. For example, appending "ab" to five
		// characters gives 5 to 7.
		final int start = length();
		append(text);
		final int end = length();
		final Spannable spannable = getSpannable();
		spannable.setSpan(new ClickableSpan() {
            // The toggle state lives in this span instance. It starts off, which matches span1
            // being set as the initial style below.
            boolean on = false;
		    @Override
		    public void onClick(View widget) {
		    	// Each click swaps which style span covers the range, then reports the new state:
		    	// true when span2 is showing.
		    	if(on){
		    		spannable.removeSpan(span2);
			    	spannable.setSpan(span1, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    		on = false;
		    	}else{
		    		spannable.removeSpan(span1);
		    		spannable.setSpan(span2, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			    	on = true;
		    	}
		    	if(onSwitchListener!=null)		    		
		    		onSwitchListener.invoke(on);
		    	
		    }
		},start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(span1,start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
	}
	
	public void appendWithSpan(CharSequence text, Object span){
		int start = length();
		append(text);
		getSpannable().setSpan(span,start,length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
	}
	
	public void appendWithSpan(CharSequence text, String pattern, SpannableView.SpanFactory spanFactory){
		int start = length();
		append(text);
		// Matching runs over the appended text only, so each match offset is shifted by start to
		// index the whole buffer.
		Matcher matcher = Pattern.compile(pattern).matcher(text);
	    while (matcher.find()) 
	    	getSpannable().setSpan(spanFactory.createSpan(), matcher.start()+start, matcher.end()+start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	@Override
	public Scaler getScaler() {
	    if (vm == null) {
		    // The Scaler's padding hook calls EditText's own setPadding, which skips the override
		    // below that would send the padding back to the Scaler.
		    vm = new Scaler(this) {
		    	@Override
		    	protected void onPadding(int left, int top, int right, int bottom) {
			        ScaleableEdit.super.setPadding(left, top, right, bottom);
				}
		    };
		}
		return vm;
	}
	
	public Spannable getSpannable(){
		// An EditText's text is an Editable, which is Spannable, so spans set here apply to the
		// live text.
		return getText();	    
	}

	@Override
	protected int getSuggestedMinimumHeight() {
		return vm.getMinimumHeight();
	}

	@Override
	protected int getSuggestedMinimumWidth() {
		return vm.getMinimumWidth();
	}
	
	public void hideSoftInput(){
	    InputMethodManager imm = vm.getInputMethodManager();
	    imm.hideSoftInputFromWindow(getWindowToken(), 0);			
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if(bAutoHideKeyboard && !focused)
			hideSoftInput();
	}
	
	/**
	 * There is no super call, so the base handling of selection changes doesn't run.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {   
        // 禁止修改选择模式
	}
	
	/**
	 * Empty, so the base class's padding recomputation does nothing here.
	 */
	@Override
	protected void recomputePadding() {
	}
	
	@Override
	public void setBackground(Drawable d) {
		// The Scaler receives the drawable before the view applies it.
		getScaler().setBackground(d);
		super.setBackground(d);
	}
	
	@Override
	public void setBackgroundDrawable(Drawable d) {
		getScaler().setBackground(d);
		super.setBackgroundDrawable(d);
	}
	
	public void setHtml(String src){
		setText(Html.fromHtml(src));
	}
	
	public void setImageSpan(String src, final Drawable d){
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		setSpan(src, new SpannableView.SpanFactory() {
			@Override
			public Object createSpan() {
				return new ImageSpan(d);
			}
		});
	}
	
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		getScaler().setPadding(left, top, right, bottom);
	}
	
	/**
	 * Calls the base setter in pixels, because this class's setTextSize would convert and scale
	 * the value again.
	 */
	private void setRawTextSize(float size) {		
		// 防止死循环
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	
	public void setSpan(int start, int end, Object span){
		getSpannable().setSpan(span,start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	public void setSpan(String pattern, SpannableView.SpanFactory spanFactory){
		Spannable src = getSpannable();
		// Matching runs over the whole text, so offsets need no shift. Each match gets a fresh
		// span from the factory, since one span object covers only one range.
		Matcher matcher=Pattern.compile(pattern).matcher(src);
	    while (matcher.find()) 
		    src.setSpan(spanFactory.createSpan(), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	public void setTextClickable(){
		setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		Context c = getContext();
		Resources r;
		if (c == null)
			r = Resources.getSystem();
		else
			r = c.getResources();
		// Converts to pixels with the display metrics, using system resources when there is no
		// context. For example, 10sp at a scaled density of 2 gives 20 px.
		mTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		setRawTextSize(vm.getScaledX(mTextSize));
	}

	public void showSoftInput(){
		vm.getInputMethodManager().showSoftInput(this,InputMethodManager.SHOW_IMPLICIT); 		
	}
}
