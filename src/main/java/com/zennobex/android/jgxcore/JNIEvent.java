/*
 * Collects key, touch and accelerometer input as it arrives and hands it to JNIApp only when
 * DispatchEvent is called. Key and touch callbacks turn events into small integer codes and append
 * KeyStub nodes to a singly linked queue guarded by oKeyStubLock. DispatchEvent replays the queue
 * in arrival order through onKeyEvent or onPenEvent, then hands the spent nodes to a free list for
 * reuse. Sensor callbacks only overwrite three floats and raise a volatile flag, so DispatchEvent
 * delivers just the latest sample, scaled by one tenth with Z negated. No readings arrive until
 * startAcc registers the listener, and stopAcc removes it.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class JNIEvent implements SensorEventListener
{
	/**
	 * One queued event. Key fields (iEvent, iKey) and pen fields (id, x, y, size) share a node,
	 * and iEvent selects which set DispatchEvent reads: 0 to 2 are key events and 0x10 to 0x12 are
	 * pen events. oNext links the node into either the pending queue or the free list.
	 */
	public class KeyStub
	{
		public static final int KEYDOWN		= 0;
	    public static final int KEYUP		= 1;
	    public static final int KEYREPEAT	= 2;

	    /**
	     * Stays -1 only until the node is first filled; reused nodes keep old fields of the other
	     * kind, which DispatchEvent ignores.
	     */
	    public int iEvent	= -1;
	    public int	iKey		= 0;
	    
	    public static final int PENDOWN		= 0x10;
	    public static final int PENUP		= 0x11;
	    public static final int PENMOVE		= 0x12;

	    public int id		= 0;
	    public int x		= 0;
	    public int y		= 0;
	    public int size		= 0;

	    public KeyStub oNext	= null;
	}
	
    private JNIApp		 mMainApp		= null;
    private SensorManager	 mSensorMgr	= null;
    private Sensor		 mSensor		= null;
    /**
     * Latest accelerometer axes, written by onSensorChanged and read by DispatchEvent without the
     * lock; mRecvAccEvent marks a sample not yet delivered.
     */
    private float mAccX		= 0.0f;
    private float mAccY		= 0.0f;
    private float mAccZ		= 0.0f;
    private volatile boolean mRecvAccEvent	= false;

    /**
     * Head and tail of the pending queue; both are null when it is empty.
     */
    private KeyStub	oKeyStubFirst = null;
    private KeyStub 	oKeyStubLast = null;
    /**
     * Spent nodes waiting for reuse; a new KeyStub is allocated only when this is null.
     */
    private KeyStub 	oKeyStubFree = null;
    private final Object oKeyStubLock = new Object();

    /**
     * Only looks up the accelerometer through the main activity; nothing is registered until
     * startAcc.
     */
    public JNIEvent(JNIApp app)
    {
        this.mMainApp = app;

        mSensorMgr = (SensorManager)mMainApp.mMainActivity.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void startAcc()
    {
        // Readings may arrive faster than DispatchEvent runs; each one overwrites the stored
        // sample, so readings in between are dropped.
        mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopAcc()
    {
        // A sample flagged before this call is still delivered by the next DispatchEvent.
        mSensorMgr.unregisterListener(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent Event)
    {
        // 0 marks an unmapped key; all platform keys are negative
        int iKey = 0;
        boolean bHandle = false;

        // Keys are not queued while there is no GL view or a dialog is showing; returning false
        // leaves the key to default handling.
        if (mMainApp.mGLView == null) return bHandle;

        if (mMainApp.mDialog.mShowDialog) return bHandle;

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP:
            iKey = -1;			break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            iKey = -2;			break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            iKey = -3;			break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            iKey = -4;		break;
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            iKey = -5;			break;
        case KeyEvent.KEYCODE_BACK:
            iKey = -7;		break;
        case KeyEvent.KEYCODE_MENU:
            iKey = -8;			break;
        }

        // Only mapped keys are queued and reported as handled; for example KEYCODE_BACK queues
        // KEYDOWN with code -7.
        if (iKey != 0)
        {
            AddKeyEvent(KeyStub.KEYDOWN, iKey);
            bHandle = true;
        }

        return bHandle;
    }

    /**
     * Uses the same key table as onKeyDown but queues KEYUP.
     */
    public boolean onKeyUp(int keyCode, KeyEvent Event)
    {
        boolean bHandle = false;
        int iKey = 0;

        if (mMainApp.mGLView == null) return bHandle;
        if (mMainApp.mDialog.mShowDialog) return bHandle;

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP:
            iKey = -1;			break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            iKey = -2;			break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            iKey = -3;			break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            iKey = -4;		break;
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            iKey = -5;			break;
        case KeyEvent.KEYCODE_BACK:
            iKey = -7;		break;
        case KeyEvent.KEYCODE_MENU:
            iKey = -8;			break;
        }

        if (iKey != 0)
        {
            AddKeyEvent(KeyStub.KEYUP, iKey);
            bHandle = true;
        }

        return bHandle;
    }

    /**
     * Uses the same key table and guards as onKeyDown but queues KEYREPEAT.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent Event)
    {
        boolean bHandle = false;
        int iKey = 0;

        if (this.mMainApp.mGLView == null) return bHandle;
        if (this.mMainApp.mDialog.mShowDialog) return bHandle;

        switch (keyCode)
        {
        case KeyEvent.KEYCODE_DPAD_UP:
            iKey = -1;			break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            iKey = -2;			break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            iKey = -3;			break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            iKey = -4;		break;
        case KeyEvent.KEYCODE_SPACE:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            iKey = -5;			break;
        case KeyEvent.KEYCODE_BACK:
            iKey = -7;		break;
        case KeyEvent.KEYCODE_MENU:
            iKey = -8;			break;
        }

        if (iKey != 0)
        {
            AddKeyEvent(KeyStub.KEYREPEAT, iKey);
            bHandle = true;
        }

        return bHandle;
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        // Every pointer in a move event is queued; AddPenEvent folds repeated moves of the tail
        // pointer into one node.
        if (MotionEvent.ACTION_MOVE == event.getAction())
        {
            int pointerCount = event.getPointerCount();
            for (int i = 0; i < pointerCount; ++i)
            {
                AddPenEvent(event.getPointerId(i), KeyStub.PENMOVE,
                        (int)event.getX(i), (int)event.getY(i),
                        (int)event.getSize(i));
            }

            return true;
        }

        // getAction() is compared whole, including its pointer-index bits, so the numbered
        // POINTER_2 and POINTER_3 constants pick the index. For example, a second finger going
        // down matches ACTION_POINTER_2_DOWN and reports index 1. Actions matching no case queue
        // nothing.
        switch (event.getAction() )
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            AddPenEvent(event.getPointerId(0), KeyStub.PENDOWN,
                    (int)event.getX(), (int)event.getY(), (int)event.getSize() );
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            AddPenEvent(event.getPointerId(0), KeyStub.PENUP,
                    (int)event.getX(), (int)event.getY(), (int)event.getSize() );
            break;

        // Cancel queues PENUP for every pointer still in the event, so each tracked contact gets
        // an up event.
        case MotionEvent.ACTION_CANCEL:
            for (int i = 0; i < event.getPointerCount(); ++i)
                AddPenEvent(event.getPointerId(i), KeyStub.PENUP,
                        (int)event.getX(i), (int)event.getY(i), (int)event.getSize(i));
            break;

        case MotionEvent.ACTION_POINTER_2_DOWN:
            AddPenEvent(event.getPointerId(1), KeyStub.PENDOWN,
                    (int)event.getX(1), (int)event.getY(1), (int)event.getSize(1) );
            break;
        case MotionEvent.ACTION_POINTER_2_UP:
            AddPenEvent(event.getPointerId(1), KeyStub.PENUP,
                    (int)event.getX(1), (int)event.getY(1), (int)event.getSize(1) );
            break;
        case MotionEvent.ACTION_POINTER_3_DOWN:
            AddPenEvent(event.getPointerId(2), KeyStub.PENDOWN,
                    (int)event.getX(2), (int)event.getY(2), (int)event.getSize(2) );
            break;
        case MotionEvent.ACTION_POINTER_3_UP:
            AddPenEvent(event.getPointerId(2), KeyStub.PENUP,
                    (int)event.getX(2), (int)event.getY(2), (int)event.getSize(2) );
            break;
        }

        return true;
    }

    /**
     * Takes a node from the free list, or allocates one if it is empty, fills it and appends it at
     * the tail under the lock.
     */
    private void AddKeyEvent(int iEvent, int iKey)
    {
        KeyStub oMsg;

        synchronized (oKeyStubLock)
        {
            if (oKeyStubFree == null)	oKeyStubFree = new KeyStub();
            oMsg = oKeyStubFree;
            // A freshly allocated node has a null oNext, so the free list becomes empty again.
            oKeyStubFree = oKeyStubFree.oNext;

            oMsg.iEvent = iEvent;
            oMsg.iKey = iKey;
            // A reused node still points into its old chain, so its link must be cleared before it
            // becomes the tail.
            oMsg.oNext = null;
            if (oKeyStubLast != null)	oKeyStubLast.oNext = oMsg;
            oKeyStubLast = oMsg;

            // The head is set only when the queue was empty, so the first event queued stays
            // first.
            if (oKeyStubFirst == null)	oKeyStubFirst = oMsg;
        }
    }

    /**
     * Queues a pen event like AddKeyEvent, except for moves. If the queue tail is a PENMOVE of the
     * same pointer, its position and size are overwritten in place. For example, id 0 moving to
     * (10,10) and then (12,15) before a dispatch leaves one node at (12,15). A move of another
     * pointer in between ends the merge, because only the tail is checked.
     */
    private void AddPenEvent(int Id, int iEvent, int x, int y, int size)
    {
        KeyStub oMsg;
        boolean AddMsg = true;

        // Consecutive moves of the same pointer are merged into the last queued event
        if (iEvent == KeyStub.PENMOVE)
        {
            synchronized (oKeyStubLock)
            {
                if (oKeyStubLast != null && oKeyStubLast.iEvent == KeyStub.PENMOVE && oKeyStubLast.id == Id)
                {
                    oKeyStubLast.x = x;
                    oKeyStubLast.y = y;
                    oKeyStubLast.size = size;

                    AddMsg = false;
                }
            }
        }

        // Set to false only when the move was merged into the tail.
        if (AddMsg)
        {
            synchronized (oKeyStubLock)
            {
                if (oKeyStubFree == null)	oKeyStubFree = new KeyStub();
                oMsg = oKeyStubFree;
                oKeyStubFree = oKeyStubFree.oNext;

                oMsg.iEvent = iEvent;
                oMsg.id = Id;
                oMsg.x = x;
                oMsg.y = y;
                oMsg.size = size;
                oMsg.oNext = null;
                if (oKeyStubLast != null)	oKeyStubLast.oNext = oMsg;
                oKeyStubLast = oMsg;

                if (oKeyStubFirst == null)	oKeyStubFirst = oMsg;
            }
        }
    }

    /**
     * Delivers the pending accelerometer sample first, then every queued event in order. The whole
     * queue is walked under the lock, so Add calls from other threads wait until the callbacks
     * return.
     */
    public void DispatchEvent()
    {
        KeyStub oMsg;

        if (mRecvAccEvent)
        {
            // The flag is cleared before the values are read, so a sample arriving during this
            // call raises it again for the next dispatch.
            mRecvAccEvent = false;

            // For example, a raw Z reading of 9.81 is passed on as -0.981.
            mMainApp.onAccEvent(
                    mAccX / 10.0,
                    mAccY / 10.0,
                    -mAccZ / 10.0);
        }

        synchronized (oKeyStubLock)
        {
            oMsg = oKeyStubFirst;
            while (oMsg != null)
            {
                switch (oMsg.iEvent)
                {
                case KeyStub.KEYDOWN:
                case KeyStub.KEYUP:
                case KeyStub.KEYREPEAT:
                    mMainApp.onKeyEvent(oMsg.iEvent, oMsg.iKey);
                    break;
                case KeyStub.PENDOWN:
                case KeyStub.PENUP:
                case KeyStub.PENMOVE:
                    mMainApp.onPenEvent(oMsg.id, oMsg.iEvent, oMsg.x, oMsg.y, oMsg.size);
                    break;
                }
                oMsg = oMsg.oNext;
            }

            // The dispatched nodes are linked onto the free list, and the queue is then reset to
            // empty.
            if (oKeyStubFree != null)	oKeyStubFree.oNext = oKeyStubFirst;
            else							oKeyStubFree = oKeyStubFirst;
            oKeyStubFirst = null;
            oKeyStubLast = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        mAccX = event.values[0];
        mAccY = event.values[1];
        mAccZ = event.values[2];

        mRecvAccEvent = true;
    }
}
