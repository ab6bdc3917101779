create table vwbrit_scan (
	barcode		text	not null primary key,
	federatieid	text	not null,
	clubnr		integer	not null,
	tafelnr		integer	not null,
	afstand		integer	not null,
	createdt	text	not null,
	inptype		text	not null,
	rugnr		integer
);
