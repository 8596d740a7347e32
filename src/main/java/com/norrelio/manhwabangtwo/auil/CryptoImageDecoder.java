/*
 * Decodes images stored as encrypted files. The file at the image URI is read through a Crypto
 * cipher stream into memory, then measured and decoded into a bitmap scaled toward the configured
 * display width. The Crypto object is built once per decoder, with a key chain backed by shared
 * preferences. When Crypto reports that it is not available, decode only logs and returns null.
 * Key chain and initialization errors are rethrown as IOException to fit the decode signature.
 */
package com.norrelio.manhwabangtwo.auil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.norrelio.manhwabangtwo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CryptoImageDecoder extends BaseImageDecoder {

    private Context mContext;

    private Crypto mCrypto;

    private int mDisplayWidth;

    public CryptoImageDecoder(boolean loggingEnabled, Context context, int displayWidth) {
        super(loggingEnabled);
        this.mContext = context;
        mDisplayWidth = displayWidth;
        mCrypto = new Crypto(new SharedPrefsBackedKeyChain(mContext),
                new SystemNativeCryptoLibrary());
    }

    @Override
    public Bitmap decode(ImageDecodingInfo imageDecodingInfo) throws IOException {
        Bitmap bitmap = null;

        String filePath = imageDecodingInfo.getImageUri();

        Logger.p("CryptoImageDecoder decode - filePath = " + filePath);

        if (!mCrypto.isAvailable()) {

            Logger.p("ComicViewerActivity ListDecodeFileTask crypto is not Available !!!!");

        } else {

            FileInputStream file = new FileInputStream(new File(filePath));

            try {

                // The entity passed here is fixed, so a file decrypts only if it was written with
                // the same entity.
                InputStream fis = mCrypto.getCipherInputStream(file, new Entity("1234567890ABCDEF"));

                // The whole decrypted image is buffered in memory so it can be decoded twice, once
                // for bounds and once for pixels.
                ByteArrayOutputStream bao = new ByteArrayOutputStream();

                //파일 읽기
                byte[] buffer = new byte[32768];
                int numRead;
                while ((numRead = fis.read(buffer)) != -1) {
                    bao.write(buffer, 0, numRead);
                }
                fis.close();

                byte[] vData = bao.toByteArray();

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(vData, 0, vData.length, bmOptions);
                int imageWidth = bmOptions.outWidth;
                int imageHeight = bmOptions.outHeight;

                // Scale down to the display width, keeping the aspect ratio
                float targetWidth = mDisplayWidth;
                float targetHeight = imageHeight * (targetWidth / imageWidth);
                // Example: a 2000x3000 image with display width 720 gives targetHeight 1080 and
                // scaleFactor min(2000/720, 3000/1080) = min(2, 2) = 2, so the bitmap decodes at
                // 1000x1500.
                int scaleFactor = Math.min(imageWidth / (int) targetWidth,
                        imageHeight / (int) targetHeight);
                // RGB_565 uses two bytes per pixel instead of four and drops the alpha channel.
                bmOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;

                bitmap = BitmapFactory.decodeByteArray(vData, 0, vData.length, bmOptions);

            } catch (CryptoInitializationException e) {
                throw new IOException(e);
            } catch (KeyChainException e) {
                throw new IOException(e);
            } finally {
                file.close();
            }
        }

        return bitmap;
    }

}
