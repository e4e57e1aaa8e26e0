/*
 * Attaches touch listeners that animate a view while it is pressed: a shrink and bounce back, a
 * single full spin on release, or a shrink and bounce applied only to a child text view. Each
 * attach call replaces any touch listener the view already has. Every listener returns false, so
 * the view's own handling, such as clicks, still runs. The view must claim ACTION_DOWN itself, for
 * example by being clickable, or later release events never arrive.
 */
package com.fw.luvline.utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.luvline.R;

/**
 * 为view添加按压“动画效果”的助手类..
 * 
 */
public class ViewPressAnimationEffectHelper {
	// 定义一个Tag标签
	private static final String TAG = ViewPressAnimationEffectHelper.class
			.getName();

	// 1)当用户按下给定的view, 产生jump效果 [表示跳跃]
	public static void attachJumpEffect(View view) {
		view.setOnTouchListener(new JumpTouchListener(view));
	}
    // 2)当用户点击给定的view, 产生旋转rotate 效果..
	public static void attachRotateEffect(View view) {
		view.setOnTouchListener(new RotateTouchListener(view));	
	}

	// 3) 当用户按下给定的view, 只对其中的文字产生缩放效果
	public static void attachSpecialFeatureEffect(View view) {
		view.setOnTouchListener(new SpecialFeatureMeTouchListener(view));
	}
	/*#### 三种效果使用的Listener:jump效果/ rotate效果 / 文字缩放效果 ####*/
	 
	// I----“跳跃特效”
	private static class JumpTouchListener implements View.OnTouchListener{
		
		DecelerateInterpolator sDecelerateInterpolator =
				new DecelerateInterpolator();
		/**
		 * A tension of 10 makes the return to full size overshoot strongly before it settles,
		 * which gives the jump.
		 */
		OvershootInterpolator sOvershootInterpolator =
				new OvershootInterpolator(10);
		
		public JumpTouchListener(View v){
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	// 按下时缩小
	        	v.animate().setInterpolator(sDecelerateInterpolator)
	        		.scaleX(0.7f).scaleY(0.7f);
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        // CANCEL is handled like UP, so a press taken over by a parent still restores the full
	        // size.
	        case MotionEvent.ACTION_UP:
	        	// 抬起时以回弹效果恢复原大小
	        	v.animate().setInterpolator(sOvershootInterpolator)
	        		.scaleX(1.0f).scaleY(1.0f);
	            break;
	         }
	         return false;
		}	
	}
	
	// II----"旋转特效"
	private static class RotateTouchListener implements View.OnTouchListener {
		
		public RotateTouchListener(View v) {
		}
		
		// 创建一个绕自身中心旋转一周的动画
		private RotateAnimation animation() {
			RotateAnimation rAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rAnim.setRepeatCount(0);
			// fillAfter keeps the end state; since 360 degrees matches 0, the view ends up looking
			// unchanged.
			rAnim.setFillAfter(true);
			rAnim.setInterpolator(new LinearInterpolator());//线性插值器————匀速旋转
			rAnim.setDuration(300);
			return rAnim;
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch (event.getAction()) {
	        case MotionEvent.ACTION_UP:
	        	v.startAnimation(animation());
	        	break;
	        default:
	        	break;
	         }
	         return false;
		}	
	}
	// III----只缩放按钮中的文字
	private static class SpecialFeatureMeTouchListener implements View.OnTouchListener{
		
		
		// #### 控件view------image/text			
		private ImageView img;
		private TextView txt;
		
		// 插值器
		DecelerateInterpolator sDecelerateInterpolator = new DecelerateInterpolator();
		OvershootInterpolator sOvershootInterpolator = new OvershootInterpolator(10);
		
		// 通过Id找到控件
		public SpecialFeatureMeTouchListener(View v){
			// The view must contain children with these ids; if txt is not found, the first touch
			// throws a NullPointerException.
			img = (ImageView) v.findViewById(R.id.btn_feathures_me_img);
			txt =(TextView)v.findViewById(R.id.btn_feathures_me_txt);			
		}
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			  // getActionMasked strips the pointer index bits, so these cases still match during
			  // multi-touch.
			  switch (event.getActionMasked()) {
				  case MotionEvent.ACTION_DOWN: 
					  txt.animate().setInterpolator(sDecelerateInterpolator).scaleX(0.8f).scaleY(0.8f);
					  break;  
				 case MotionEvent.ACTION_OUTSIDE:
				 case MotionEvent.ACTION_HOVER_EXIT:
					  txt.animate().setInterpolator(sOvershootInterpolator).scaleX(1.0f).scaleY(1.0f);
					  break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					txt.animate().setInterpolator(sOvershootInterpolator).scaleX(1.0f).scaleY(1.0f);
				   break;
				 default:
					 break;
		        }
			  	return false;
			  }			
			}
}
