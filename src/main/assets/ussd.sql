CREATE TABLE ussd (id INTEGER PRIMARY KEY AUTOINCREMENT, operator INTEGER NOT NULL, name TEXT NOT NULL,
    code TEXT NOT NULL, messages TEXT, icon INTEGER NOT NULL);
INSERT INTO ussd (operator, name, code, messages, icon) VALUES
    (63002, 'Solde', '*123#', NULL, 1),
    (63002, 'Recharge', '*122*N#', 'Code de la carte de recharge', 2),
    (63002, 'Rappelle-moi', '*130*N#', 'Numero a rappeler', 3),
    (63002, 'Transfert', '*124*N*N#', 'Numero du beneficiaire%Montant a transferer', 4),
    (63002, 'Internet', '*140#', NULL, 5),
    (63002, 'Service client', '*111#', NULL, 99);
