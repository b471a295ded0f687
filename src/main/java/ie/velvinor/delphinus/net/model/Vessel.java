/*
 * Network model of a vessel: registration, appearance, insurance, engine, equipment and checklist
 * details, held in fields with no accessors in this class. Most values are strings, including
 * length, beam and draft. Several fields are marked deprecated, among them craftType, craftId and
 * the block of older equipment fields at the end.
 */
package ie.velvinor.delphinus.net.model;

import java.util.List;

public class Vessel {
    private String craftIdentificationNumber;
    @Deprecated
    private String craftType;
    @Deprecated
    private String craftId;
    private String createDateTime;
    private String subscribedVesselId;
    private String length;
    private String imagePath;
    private String lastUpdated;
    private String referenceId;
    private String sailColour;
    private String model;
    private String homePort;
    private String brand;
    private String description;
    private String beam;
    private String topSideColour;
    private String boardColour;
    private String topColour;
    private String bottomHullColour;
    private String hullColour;
    private String typeSpecifier;
    private String sailNumber;
    private String insurancePolicy;
    private String insuranceCompany;
    private String registrationNumber;
    private String distinctiveMarks;
    private String name;
    private VesselType vesselType;
    /**
     * Uses the domain EngineTypeEnum rather than the one in this package, while engineType is a
     * separate plain string.
     */
    private ie.velvinor.delphinus.domain.EngineTypeEnum engine;
    private String mmsi;
    private String callSign;
    private String minimumDraft;
    private String specification;
    /**
     * yearBuilt, weight and numberOfEngines are boxed, so they can be null when absent, unlike
     * readOnly, which defaults to false.
     */
    private Integer yearBuilt;
    private Double weight;

    private String engineType;
    private boolean readOnly = false;
    private VesselSourceEnum vesselSource;
    private Integer numberOfEngines;
    private List<SafetyEquipment> safetyEquipment;

    private String hullShape;
    private String hullType;
    private String hullMaterial;
    private List<Comms> comms;
    private List<VesselChecklistDTO> checklists;

    @Deprecated
    private Integer liferafts;
    @Deprecated
    private Radio radio;
    /**
     * Primitive booleans default to false, so an unset flag cannot be told apart from an explicit
     * false.
     */
    @Deprecated
    private boolean hasEngine;
    @Deprecated
    private boolean hasPlb;
    @Deprecated
    private boolean hasEpirb;
    @Deprecated
    private List<EmergencyBeacon> emergencyBeacon;
    @Deprecated
    private String tonnage;
}
