/*
 * Lets another app read files from this app's cache through a content URI. Only openFile and
 * getType do any work: openFile opens the file named by the URI's last path segment read-only, and
 * getType always answers JPEG for every URI. The query and write methods do nothing and return
 * null or zero.
 */
package com.ixrirex.agendabarbearia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/* Entrega ao WhatsApp (só leitura) a foto que o EnviarFoto grava no cache:
   content://com.ixrirex.agendabarbearia.arquivos/barbearia.jpg → cache/barbearia.jpg */
public class Arquivos extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // Only the last segment is used, so any earlier path parts are dropped. If the file is
        // absent, opening it read-only throws FileNotFoundException to the caller.
        File f = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        // The modo argument is never read, so every caller gets a read-only descriptor.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public Cursor query(Uri uri, String[] colunas, String sel, String[] args, String ordem) { return null; }
    @Override public Uri insert(Uri uri, ContentValues valores) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues valores, String sel, String[] args) { return 0; }
}
