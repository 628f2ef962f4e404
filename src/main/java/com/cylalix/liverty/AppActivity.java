/*
 * An empty Cocos2d-x activity that adds nothing to its base class.
 */
package com.cylalix.liverty;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
}
