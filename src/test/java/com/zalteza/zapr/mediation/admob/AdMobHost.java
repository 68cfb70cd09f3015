/*
 * Builds what AdMob hands a custom event in these tests: a Bundle that names the adapter class and
 * its JSON parameter, and a Mockito MediationAdRequest. Methods of the mock that aren't stubbed
 * give Mockito's defaults, so the birthday is null and the gender is 0. field() reads private
 * fields by reflection, so tests can inspect the SDK ad an adapter keeps.
 */
package com.zalteza.zapr.mediation.admob;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

/** What AdMob's side hands the adapters in the tests: server parameters and a mocked request. */
final class AdMobHost {

    private AdMobHost() {
    }

    /** The Bundle that AdMob's CustomEventAdapter reads: the class to load and its parameter. */
    static Bundle serverParameters(Class<?> customEvent, String parameter) {
        Bundle bundle = new Bundle();
        bundle.putString("class_name", customEvent.getName());
        bundle.putString("parameter", parameter);
        return bundle;
    }

    static MediationAdRequest request(boolean testing) {
        MediationAdRequest request = mock(MediationAdRequest.class);
        when(request.isTesting()).thenReturn(testing);
        return request;
    }

    static MediationAdRequest request(boolean testing, int birthYear, int gender) {
        MediationAdRequest request = request(testing);
        // The date is set mid-June, so a time-zone shift of a few hours when the adapter reads the
        // Date can't move it into another year. Month 5 is June because Calendar months start at
        // 0.
        when(request.getBirthday()).thenReturn(new GregorianCalendar(birthYear, 5, 15).getTime());
        when(request.getGender()).thenReturn(gender);
        return request;
    }

    /** The one field of the given type that owner keeps; AdMob's and the adapters' are private. */
    static <T> T field(Object owner, Class<T> type) throws ReflectiveOperationException {
        // Only the concrete class's own fields are scanned, not its superclasses'. The type must
        // match exactly, so a field declared as an interface or supertype is not found. A field
        // whose value is null returns null.
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return type.cast(field.get(owner));
            }
        }
        throw new NoSuchFieldException(type.getName());
    }
}
