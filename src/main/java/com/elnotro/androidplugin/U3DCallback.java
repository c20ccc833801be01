/*
 * Stores a Unity game object name and method name, and forwards a string argument to that method
 * through UnityPlayer.UnitySendMessage.
 */
package com.elnotro.androidplugin;

import com.unity3d.player.UnityPlayer;

public class U3DCallback
{
    private String gameObjectName;
    private String methodName;

    public U3DCallback(String gameObject,String method)
    {
        this.gameObjectName = gameObject;
        this.methodName = method;
    }

    public void SendMessage(String param)
    {
        UnityPlayer.UnitySendMessage(this.gameObjectName,this.methodName,param);
    }
}
