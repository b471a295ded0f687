/*
 * A map fragment subclass that adds nothing of its own to SupportMapFragment.
 */
package ie.velvinor.delphinus.maps;

import com.google.android.gms.maps.SupportMapFragment;

public class SafeTrxMapFragment extends SupportMapFragment {}
