/*
 * Test helpers that reach the activity's WebView as the first child of the content view, and call
 * the object registered as AppBarbearia by reflection, as the page would.
 */
package com.ixrirex.agendabarbearia;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.robolectric.Shadows;

/* Ajuda dos testes: o WebView da tela e a ponte AppBarbearia chamada como a página chama. */
final class Teste {
    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static Object ponte(Activity a) {
        return Shadows.shadowOf(web(a)).getJavascriptInterface("AppBarbearia");
    }

    static Object chamar(Activity a, String metodo, Object... args) throws Exception {
        Object p = ponte(a);
        // Matches by name only, picking the first public method with that name. Argument types
        // must fit that method or invoke throws, and an unknown name ends in
        // NoSuchMethodException.
        for (Method m : p.getClass().getMethods()) {
            if (m.getName().equals(metodo)) {
                m.setAccessible(true);
                return m.invoke(p, args);
            }
        }
        throw new NoSuchMethodException(metodo);
    }
}
