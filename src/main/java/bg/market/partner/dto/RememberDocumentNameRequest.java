package bg.market.partner.dto;

/** Запомняне на името от документ и кой го е запомнил. */
public record RememberDocumentNameRequest(String documentName, String rememberedBy) {}
